/*
 * Reads this app's version name, returning an empty string on any failure, and stores a QzVersion
 * as fastjson text under qz_version in the shared preferences.
 */
package link.qingzhou.common.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import link.qingzhou.common.web.QzVersion;

public class PackageUtil {
    public static final String SP_KEY_VERSION = "qz_version";

    /** 本应用的版本名，取不到时为空串 */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** 保存本次启动的版本信息 */
    public static void saveVersionSp(Context context, QzVersion version) {
        // apply writes to disk asynchronously.
        SharedPreferencesUtils.get(context).edit().putString(SP_KEY_VERSION, JSON.toJSONString(version)).apply();
    }
}
