/*
 * Gives every caller the same private preferences file, named qz_config, so all settings share one
 * store.
 */
package link.qingzhou.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用共用的 SharedPreferences
 */
public class SharedPreferencesUtils {
    public static final String NAME = "qz_config";

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
