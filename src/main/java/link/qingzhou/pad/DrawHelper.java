/*
 * Maps face rectangles from preview-frame coordinates to view coordinates by scaling each axis
 * and, when mirrored, flipping horizontally. draw then hands a fresh list to FaceRectView. The
 * orientation and camera id arguments are accepted but not kept.
 */
package link.qingzhou.pad;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * 把预览帧上的人脸框换算到显示的 View 上（按宽高缩放，镜像时左右翻转），交给 FaceRectView 画出
 */
public class DrawHelper {
    private final int previewWidth;
    private final int previewHeight;
    private final int canvasWidth;
    private final int canvasHeight;
    private final boolean isMirror;

    public DrawHelper(int previewWidth, int previewHeight, int canvasWidth, int canvasHeight,
                      int cameraDisplayOrientation, int cameraId, boolean isMirror) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.isMirror = isMirror;
    }

    /**
     * Example: preview 640x480 on a 1280x960 view gives sx = 2, so left 100 and right 200 become
     * 200 and 400; mirrored, they become 880 and 1080. Left and right are swapped during the flip
     * so that left stays the smaller value.
     */
    public Rect adjustRect(Rect rect) {
        float sx = (float) canvasWidth / previewWidth;
        float sy = (float) canvasHeight / previewHeight;
        int left = (int) (rect.left * sx);
        int right = (int) (rect.right * sx);
        if (isMirror) {
            int mirroredLeft = canvasWidth - right;
            right = canvasWidth - left;
            left = mirroredLeft;
        }
        return new Rect(left, (int) (rect.top * sy), right, (int) (rect.bottom * sy));
    }

    public void draw(FaceRectView faceRectView, List<DrawInfo> drawInfoList) {
        List<DrawInfo> adjusted = new ArrayList<>();
        for (DrawInfo info : drawInfoList) {
            // Sex and age are passed as 0; only the rect, liveness and name are carried over.
            adjusted.add(new DrawInfo(adjustRect(info.getRect()), 0, 0, info.getLiveness(), info.getName()));
        }
        faceRectView.setDrawInfos(adjusted);
    }
}
