/*
 * Declares the static native calls for license setup, chip and online activation, installing a
 * license string, reading license details and reading an expiry time; the facepassandroid library
 * loads when the class initializes.
 */
package mcv.facepass;

public class FacePassLicenseManagerNative {
    static {
        System.loadLibrary("facepassandroid");
    }

    public static native int Init();

    public static native int CheckMcvSafeAuth();
    public static native int CheckChipAuth();

    public static native int onlineAuthActivated(String ip, String apiKey, String accessSecret, boolean isDev);
    public static native int setLicense(String authData);

    // auth context includes authorization information
    public static native String getLicenseContext();

    public static native long getExpireTime(String version);
}
