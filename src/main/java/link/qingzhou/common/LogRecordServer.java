/*
 * Copies this process's logcat output into rotating text files under the app's files/log folder.
 * startRecord sets the limits and launches a daemon thread running record. record streams logcat
 * lines into writeLine, which rotates and truncates files. The fields are shared between threads
 * through the synchronized writeLine.
 */
package link.qingzhou.common;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;

/**
 * 把本进程的日志（logcat）记录到 files/log/log_0.txt … log_{maxFiles-1}.txt，每个文件最多 maxLines 行，轮流覆盖
 */
public class LogRecordServer {
    private static final String TAG = "LogRecordServer";

    private File logDir;
    private int maxLines;
    private int maxFiles;
    private int fileIndex;
    private int lineCount;
    private Writer writer;

    /**
     * Calling this twice starts a second logcat reader writing into the same files.
     */
    public void startRecord(Context context, int maxLines, int maxFiles) {
        this.logDir = new File(context.getFilesDir(), "log");
        this.maxLines = maxLines;
        this.maxFiles = maxFiles;
        logDir.mkdirs();
        Thread thread = new Thread(this::record, "log-record");
        // Daemon, so this thread alone does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void record() {
        try {
            // --pid keeps only this process's lines. Merged stderr lets logcat's own errors land
            // in the file too.
            java.lang.Process logcat = new ProcessBuilder("logcat", "-v", "time", "--pid=" + Process.myPid())
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                String line;
                // The loop ends only when logcat closes its output. An IOException stops recording
                // for good.
                while ((line = reader.readLine()) != null) {
                    writeLine(line);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "log record stopped: " + e.getMessage());
        }
    }

    synchronized void writeLine(String line) throws IOException {
        if (writer == null || lineCount >= maxLines) {
            if (writer != null) {
                writer.close();
                fileIndex = (fileIndex + 1) % maxFiles;
            }
            // append is false, so the first file opened after start, log_0, is emptied as well.
            writer = new FileWriter(new File(logDir, "log_" + fileIndex + ".txt"), false);
            lineCount = 0;
        }
        writer.write(line);
        writer.write('\n');
        // Flushing each line keeps the file current if the process is killed.
        writer.flush();
        lineCount++;
    }
}
