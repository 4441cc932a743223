/*
 * A SurfaceView with the code and XML constructors; its nested callback interface carries either a
 * recognised user or a text message to the listener.
 */
package link.qingzhou.facepass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import link.qingzhou.common.dto.SimpleFaceInfo;

/**
 * 海清班牌摄像头的预览画面（可见光或红外），由 FacePassSDK.startPreview 使用
 */
public class CameraPreview extends SurfaceView {

    public interface FacePreviewCallback {
        void onRecognizeUser(SimpleFaceInfo user);

        void onMessage(String msg);
    }

    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
