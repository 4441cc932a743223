/*
 * Stores each string value in its own file, named by the key itself, under the app cache
 * directory, and reads it back whole. get makes the directory and a new instance on every call.
 * put and getAsString are synchronized per instance only.
 */
package link.qingzhou.common.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 简单的文件缓存：每个键一个文件，保存在应用的缓存目录 ACache 下
 */
public class ACache {
    private static final String TAG = "ACache";

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    public static ACache get(Context context) {
        File dir = new File(context.getCacheDir(), "ACache");
        dir.mkdirs();
        return new ACache(dir);
    }

    public synchronized void put(String key, String value) {
        try {
            // Overwrites any earlier value; a write failure is only logged, so callers see no
            // error.
            Files.write(new File(dir, key).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "put " + key + " failed: " + e.getMessage());
        }
    }

    /** 键对应的文本，没有时为 null */
    public synchronized String getAsString(String key) {
        File file = new File(dir, key);
        return file.exists() ? StringUtils.getStringFromFile(file) : null;
    }
}
