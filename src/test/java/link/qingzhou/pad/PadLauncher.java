package link.qingzhou.pad;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** Starts the app in Robolectric (see PadHost); used by build/start.sh. */
public class PadLauncher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PadHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
