/*
 * Reads a serial device on a background thread. init starts the thread and returns at once. The
 * thread first tries stty, then feeds each read of up to 64 bytes to the processor until end of
 * stream or an error. After that it logs and ends without retrying.
 */
package link.qingzhou.common.hardware;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 串口读卡器：打开串口设备文件（可行时先用 stty 设置波特率），在自己的线程里读，把数据交给处理器
 */
public class ZC328ComReader {
    private static final String TAG = "ZC328ComReader";

    public static ZC328ComReader create() {
        return new ZC328ComReader();
    }

    public void init(String devicePath, int baudRate, HRARfidReaderProcessor processor) {
        Thread thread = new Thread(() -> read(devicePath, baudRate, processor), "card-reader-" + devicePath);
        // A daemon thread never keeps the process alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    private void read(String devicePath, int baudRate, HRARfidReaderProcessor processor) {
        try {
            // If stty cannot run, that is only logged and reading goes on with the port's current
            // settings.
            new ProcessBuilder("stty", "-F", devicePath, String.valueOf(baudRate), "raw", "-echo").start().waitFor();
        } catch (Exception e) {
            Log.w(TAG, "baud rate not set: " + e.getMessage());
        }
        try (InputStream in = new FileInputStream(devicePath)) {
            byte[] buffer = new byte[64];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                // n is the count actually read, so the processor never sees stale bytes left in
                // the buffer.
                processor.process(buffer, n);
            }
        } catch (Exception e) {
            Log.e(TAG, "card reader " + devicePath + " stopped: " + e.getMessage());
        }
    }
}
