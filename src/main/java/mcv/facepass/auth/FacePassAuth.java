/*
 * Wraps the native license calls in a status check, an online activation run on a background
 * thread, and pass-throughs for reading license details and installing a license string. The
 * status check accepts a passing chip authorization first, and only otherwise consults the expiry
 * that the native layer reports for the fixed version string.
 */
package mcv.facepass.auth;

import android.util.Log;

import mcv.facepass.FacePassLicenseManagerNative;

public class FacePassAuth {

    public static final int FacePassAuth_DURATION_30DAYS = 30;
    public static final int FacePassAuth_DURATION_36500DAYS = 36500;
    private static final int MG_RETCODE_OK = 0;
    private static final String DEBUG_TAG = "FacePassAuth";
    private static String url = "/sdk/v3/auth";
    /**
     * Key passed to the native expiry lookup; the value returned for it decides the status when
     * chip authorization fails.
     */
    private static String version = "McvFacePass 2.0.0A";


    public static boolean getAuthStatus() {
        if (FacePassLicenseManagerNative.CheckChipAuth() == 0) {
            Log.d(DEBUG_TAG, "chip auth success >>>");
            return true;
        }
        //直接读当前时间，确定是否授权过期
        long authExpire = FacePassLicenseManagerNative.getExpireTime(version) * 1000L;

        // 0 表示未激活，否则判断是否过期
        if (authExpire != 0 && System.currentTimeMillis() + 1000 <= authExpire) {
            // The native expiry is scaled from seconds to milliseconds, and success needs it at
            // least one second past now, so an expiry only 500 ms away already counts as failed.
            Log.d(DEBUG_TAG, "auth success >>>");
            return true;
        }
        Log.e(DEBUG_TAG, "auth fail >>>");
        return false;
    }


    /*
    url          在线授权服务器地址
    apiKey       在线授权apiKey
    apiSecret    在线授权apiSecret
     */
    public static void getAuth(final String url, final String apiKey, final String apiSecret, final boolean dev) {
        // The native call runs on a new thread, so this method returns at once and reports
        // nothing; the return code reaches only the log.
        new Thread() {
            @Override
            public void run() {
                Log.d(DEBUG_TAG, "online activated >>>");
                int ret = FacePassLicenseManagerNative.onlineAuthActivated(url, apiKey, apiSecret, dev);
                if (ret == 0) {
                    Log.d(DEBUG_TAG, "auth success");
                } else {
                    Log.e(DEBUG_TAG, "auth fail : " + ret);
                }
            }
        }.start();
    }

    /*
    此方法取出授权的详情
     */
    public static String getAuthContext() {
        return FacePassLicenseManagerNative.getLicenseContext();
    }

    /*
    如果权限过期或者获取不到权限，可以调用此方法设置授权文件。
     */
    public static int setAuthLicense(String licence) {
        return FacePassLicenseManagerNative.setLicense(licence);
    }
}
