/*
 * A plain View with the code and XML constructors; it adds no drawing of its own.
 */
package link.qingzhou.facepass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 海清班牌预览上方的人脸框层，由 FacePassSDK.startPreview 使用
 */
public class FaceView extends View {

    public FaceView(Context context) {
        super(context);
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
