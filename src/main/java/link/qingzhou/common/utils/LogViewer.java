/*
 * Lazily creates one shared LogViewer; getInstance is synchronized, so concurrent first calls
 * still get the same object.
 */
package link.qingzhou.common.utils;

import com.evvavo.sample.DeviceLoger;

/**
 * 全局的人脸流程日志（即 DeviceLoger），单例
 */
public class LogViewer extends DeviceLoger {
    private static LogViewer instance;

    public static synchronized LogViewer getInstance() {
        if (instance == null) {
            instance = new LogViewer();
        }
        return instance;
    }
}
