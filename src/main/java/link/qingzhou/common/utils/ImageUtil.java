/*
 * Image helpers for the face pipeline: converting Bitmaps to packed BGR24 bytes, cropping an
 * enlarged face region, and reading a file as base64.
 */
package link.qingzhou.common.utils;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class ImageUtil {

    /** 图片转为 BGR24 字节（每像素 B、G、R 三个字节，逐行） */
    public static byte[] bitmapToBgr(Bitmap bitmap) {
        return bitmapToBgr(bitmap, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * 同上，但宽取 4 的倍数、高取 2 的倍数（人脸引擎的要求），实际宽高写入 size
     */
    public static byte[] bitmapToBgr(Bitmap bitmap, Point size) {
        // Clearing the low bits rounds down, so a 641x481 bitmap yields 640x480, and only that
        // top-left region is converted.
        size.set(bitmap.getWidth() & ~3, bitmap.getHeight() & ~1);
        return bitmapToBgr(bitmap, size.x, size.y);
    }

    private static byte[] bitmapToBgr(Bitmap bitmap, int width, int height) {
        int[] pixels = new int[width * height];
        // The stride equals width, so rows land back to back in pixels; each int is ARGB with blue
        // in the lowest byte, and alpha is dropped below.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bgr = new byte[width * height * 3];
        for (int i = 0; i < pixels.length; i++) {
            bgr[i * 3] = (byte) (pixels[i] & 0xff);
            bgr[i * 3 + 1] = (byte) ((pixels[i] >> 8) & 0xff);
            bgr[i * 3 + 2] = (byte) ((pixels[i] >> 16) & 0xff);
        }
        return bgr;
    }

    /**
     * 按人脸框裁剪，框的每边向外扩大 ratio 倍框宽（高），超出图片的部分截掉
     */
    public static Bitmap imageCropBigger(Bitmap bitmap, Rect rect, float ratio) {
        // Example: rect (100,100)-(200,200) with ratio 0.2 gives dx = dy = 20 and a 140x140 crop
        // from (80,80), before clamping to the bitmap edges.
        int dx = (int) (rect.width() * ratio);
        int dy = (int) (rect.height() * ratio);
        int left = Math.max(0, rect.left - dx);
        int top = Math.max(0, rect.top - dy);
        int right = Math.min(bitmap.getWidth(), rect.right + dx);
        int bottom = Math.min(bitmap.getHeight(), rect.bottom + dy);
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    /** 文件内容的 base64，读不到时为 null */
    public static String getFileBase64(File file) {
        try {
            // NO_WRAP keeps the output on one line; any failure, including a missing file, returns
            // null.
            return Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
