/*
 * Thin wrappers over android.util.Log for debug, info and error levels.
 */
package link.qingzhou.common;

import android.util.Log;

/**
 * 人脸流程的日志，写入系统日志（LogRecordServer 从那里记录到文件）
 */
public class QLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
