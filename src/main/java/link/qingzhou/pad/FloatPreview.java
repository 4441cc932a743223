/*
 * Turns the face preview into a floating window the user can drag within its parent and that snaps
 * to the nearer side edge when released. It slides fully off screen 10 s after the last face
 * detection event and slides back in when a face is detected. Touch handling keeps the last raw
 * pointer position and the parent size between events; hiding is driven by a delayed MSG_HIDE
 * message on a handler that replaces any pending one on each detection.
 */
package link.qingzhou.pad;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class FloatPreview extends FacePreviewView {
    private static final String TAG = FloatPreview.class.getSimpleName();
    private int lastX, lastY; //记录移动的最后的位置
    private int parentHeight; //父视图的高度
    private int parentWidth; //父视图的宽度
    private boolean isDrag;//false:单击 true:拖动

    // 隐藏
    private static final int MSG_HIDE = 0;

    /**
     * Declares its own handler, hiding the parent's field; camera retries still post to the
     * parent's handler, and only MSG_HIDE goes here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_HIDE:
                    hide();
                    break;
            }
        }
    };

    public FloatPreview(Context context) {
        super(context);
    }

    public FloatPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FloatPreview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /*
     * 处理拖动或者点击的效果：
     * 此Touch事件从ACTION_DOWN >> ACTION_MOVE...>> ACTION_MOVE >> ACTION_UP
     * 所以用isDrag标识：ACTION_UP时候未拖动就是点击事件
     *
     * 另外： event.getRawY()是获取相对于屏幕左上角的坐标，而event.getY()是获取相对于当前View的左上角的坐标
     * setX() setY() 相对于父视图左上角坐标的
     * */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                isDrag = false;
                // Stops the parent from intercepting the rest of the gesture, so MOVE and UP
                // events reach this view.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = rawX;
                lastY = rawY;
                if (getParent() != null) {
                    ViewGroup parent = (ViewGroup) getParent();
                    parentHeight = parent.getHeight();
                    parentWidth = parent.getWidth();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Parent size is only known after a DOWN with a parent; without it the move is not
                // treated as a drag.
                if (parentHeight > 0 && parentWidth != 0) {
                    isDrag = true;

                    int dx = rawX - lastX;
                    int dy = rawY - lastY;

                    //未移动则不视为拖动
                    int distance = (int) Math.sqrt(dx * dx + dy * dy);
                    if (distance == 0) {
                        isDrag = false;
                        break;
                    }

                    float x = getX() + dx;
                    float y = getY() + dy;
                    //检测是否到达边缘 左上右下
                    x = x < 0 ? 0 : x > parentWidth - getWidth() ? parentWidth - getWidth() : x;
                    if (y < 0) {
                        y = 0;
                    } else if (y + getHeight() > parentHeight) {
                        y = parentHeight - getHeight();
                    }
                    setX(x);
                    setY(y);

                    // The next delta is measured from this event, not from the DOWN point.
                    lastX = rawX;
                    lastY = rawY;
                    Log.i("aa", "isDrag=" + isDrag + "getX=" + getX() + ";getY=" + getY() + ";parentWidth=" + parentWidth);

                } else {
                    isDrag = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setPressed(false);
                // Snaps unless the view was not dragged and already rests on an edge. Moving right
                // goes by the remaining distance to the right edge: with parentWidth 1000, width
                // 300 and x 500 it moves by 200 to 700.
                if (!isNotDrag()) {//属于拖拽
                    //靠近右边
                    if (rawX >= parentWidth / 2) {
                        animate().setInterpolator(new DecelerateInterpolator()).setDuration(500).
                                xBy(parentWidth - getWidth() - getX()).start();
                    } else {//靠近左边
                        ObjectAnimator oa = ObjectAnimator.ofFloat(this, "x", getX(), 0);
                        oa.setInterpolator(new DecelerateInterpolator());
                        oa.setDuration(500);
                        oa.start();
                    }
                }
                break;
        }
        isNotDrag();
        // Consumes every event so the gesture stays with this view.
        return true;
    }

    /**
     * True only when there was no drag and x sits exactly at 0 or at the right edge.
     */
    private boolean isNotDrag() {
        return !isDrag && (getX() == 0 || getX() == parentWidth - getWidth());
    }

    private boolean isShow() {
        float x = getX();
        // Counts as shown only while x is in the range from 0 to just under the view's own width;
        // a negative x, as left by hide, counts as hidden.
        return !(x < 0) && !(x >= getWidth());
    }

    private void hide() {
        Log.i(TAG, "hide");
        // From the right half, moving by parentWidth pushes the view past the parent's right edge;
        // otherwise it slides to -getWidth, just off the left side.
        if (getX() >= parentWidth / 2) {
            animate().setInterpolator(new DecelerateInterpolator()).setDuration(500).
                    xBy(parentWidth).start();
        } else {//靠近左边
            ObjectAnimator oa = ObjectAnimator.ofFloat(this, "x", getX(), -getWidth());
            oa.setInterpolator(new DecelerateInterpolator());
            oa.setDuration(500);
            oa.start();
        }
    }

    private void show() {
        Log.i(TAG, "show");
        // A non-negative x means the view was hidden to the right, so it returns to the right
        // edge; otherwise it slides back to 0.
        if (getX() >= 0) {
            animate().setInterpolator(new DecelerateInterpolator()).setDuration(500).
                    xBy(parentWidth - getWidth() - getX()).start();
        } else {//隐藏在左边
            ObjectAnimator oa = ObjectAnimator.ofFloat(this, "x", getX(), 0);
            oa.setInterpolator(new DecelerateInterpolator());
            oa.setDuration(500);
            oa.start();
        }
    }

    @Override
    public void onFaceDetect(int detectCount) {
        super.onFaceDetect(detectCount);

        if (!isShow()) {
            // 显示
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        }

        // 无论如何重置隐藏的定时任务
        handler.removeMessages(FloatPreview.MSG_HIDE);
        // Replacing the pending message means the view hides only after 10 s pass without another
        // detection event.
        handler.sendEmptyMessageDelayed(FloatPreview.MSG_HIDE, 10000L);
    }
}
