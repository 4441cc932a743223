/*
 * Converts an NV21 frame to an opaque ARGB_8888 Bitmap using the BT.601 video-range formulas; the
 * Context argument is not kept.
 */
package link.qingzhou.common.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * NV21 帧（摄像头预览数据）转为 ARGB 图片
 */
public class NV21ToBitmapUtil {

    public NV21ToBitmapUtil(Context context) {
    }

    public Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            // NV21 holds width*height luma bytes followed by V,U pairs at half resolution, so rows
            // 4 and 5 share chroma row 2, and the array must hold width*height*3/2 bytes.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int yy = Math.max(0, (nv21[y * width + x] & 0xff) - 16);
                // x & ~1 points both pixels of a pair, e.g. x = 6 and 7, at the same V byte, with
                // U right after it.
                int v = (nv21[uvRow + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uvRow + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp((int) (1.164f * yy + 1.596f * v));
                int g = clamp((int) (1.164f * yy - 0.813f * v - 0.391f * u));
                int b = clamp((int) (1.164f * yy + 2.018f * u));
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }
}
