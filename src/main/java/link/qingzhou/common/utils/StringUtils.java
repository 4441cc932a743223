/*
 * String helpers: a null-or-zero-length check where whitespace counts as content, and a whole-file
 * UTF-8 read that logs I/O errors and returns null.
 */
package link.qingzhou.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.util.Log;

public class StringUtils {
    private static final String TAG = "StringUtils";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * 读取文件的文本内容（UTF-8），失败时返回 null
     */
    public static String getStringFromFile(File file) {
        try {
            // Reads the entire file into memory at once.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "read " + file + " failed: " + e.getMessage());
            return null;
        }
    }
}
