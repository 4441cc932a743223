/*
 * Holds the build flavor in a static field for other code to read; it stays null until setFLAVOR
 * runs, which also logs it with the package name.
 */
package link.qingzhou.common.utils;

import android.content.Context;
import android.util.Log;

/**
 * 安装相关：记住本应用的板卡类型（flavor）
 */
public class InstallUtils {
    private static final String TAG = "InstallUtils";
    public static String FLAVOR;

    public static void setFLAVOR(String flavor, Context context) {
        FLAVOR = flavor;
        Log.i(TAG, "flavor: " + flavor + ", package: " + context.getPackageName());
    }
}
