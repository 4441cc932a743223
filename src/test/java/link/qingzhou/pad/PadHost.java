package link.qingzhou.pad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of the start (not a test): Robolectric builds MyApp and PadActivity, then the main
 * looper is idled with the real clock until -Dpad.seconds run out (default: one hour).
 */
@RunWith(RobolectricTestRunner.class)
public class PadHost {

    @Test
    public void run() throws InterruptedException {
        Robolectric.buildActivity(PadActivity.class).setup();
        System.out.println("PadActivity started; HTTP API on http://127.0.0.1:8088/");
        long end = System.currentTimeMillis() + Long.getLong("pad.seconds", 3600) * 1000;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
