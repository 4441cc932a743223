/*
 * Checks that LogRecordServer, started with two files of two lines each, fills log_0.txt and then
 * log_1.txt under the app's files/log directory. When both are full, it starts over in the oldest
 * file, dropping that file's earlier lines.
 */
package link.qingzhou.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The log is kept in maxFiles files of maxLines lines, the oldest file written over. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogRecordServerTest {

    @Test
    public void linesRotateThroughTheFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LogRecordServer server = new LogRecordServer();
        server.startRecord(context, 2, 2);
        for (int i = 1; i <= 5; i++) {
            server.writeLine("line " + i);
        }
        File dir = new File(context.getFilesDir(), "log");
        assertEquals("line 5\n", Files.readString(new File(dir, "log_0.txt").toPath()));
        assertEquals("line 3\nline 4\n", Files.readString(new File(dir, "log_1.txt").toPath()));
        // Rotation never creates a third file.
        assertEquals(2, dir.list().length);
    }
}
