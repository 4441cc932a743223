/*
 * Draws each DrawInfo as a 4 px outline, green for liveness 1 and orange otherwise, with its name
 * in 24 px text.
 */
package link.qingzhou.pad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 画人脸框：活体为绿色，否则为橙色，框上方写标注
 */
public class FaceRectView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Volatile and replaced as a whole list, so onDraw always iterates one complete list set by
     * setDrawInfos.
     */
    private volatile List<DrawInfo> drawInfos = new ArrayList<>();

    public FaceRectView(Context context) {
        super(context);
    }

    public FaceRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawInfos(List<DrawInfo> infos) {
        drawInfos = infos;
        // postInvalidate may be called from any thread, so updates from a camera thread can redraw
        // the view.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(24);
        for (DrawInfo info : drawInfos) {
            paint.setColor(info.getLiveness() == 1 ? Color.GREEN : Color.rgb(255, 152, 0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            canvas.drawRect(info.getRect(), paint);
            if (info.getName() != null) {
                paint.setStyle(Paint.Style.FILL);
                // The text baseline sits 6 px above the box top, so a box at the top edge puts its
                // label off-screen.
                canvas.drawText(info.getName(), info.getRect().left, info.getRect().top - 6, paint);
            }
        }
    }
}
