/*
 * Keeps the camera preview's mirror flags and rotation in one lazily created shared instance, with
 * defaults mirrorH true, mirrorV false, isMirror false and rotation 0. initCameraConfig overwrites
 * each value from its persist.qz system property, read through DeviceUtils.getProp. A property
 * that comes back null leaves that default in place, and the method logs the result. It should run
 * before readers such as the capture dialog, which applies getRotation to its preview view.
 */
package link.qingzhou.pad;

import android.util.Log;

import link.qingzhou.common.utils.DeviceUtils;

public class CameraConfig {
    public boolean mirrorV = false;
    public boolean mirrorH = true;
    public boolean isMirror = false;
    public int rotation = 0;
    public static CameraConfig cameraConfig = null;

    public static CameraConfig getInstance() {
        if (cameraConfig == null) {
            cameraConfig = new CameraConfig();
        }
        return cameraConfig;
    }

    public boolean isMirrorV() {
        return mirrorV;
    }

    public void setMirrorV(boolean mirrorV) {
        this.mirrorV = mirrorV;
    }

    public boolean isMirrorH() {
        return mirrorH;
    }

    public void setMirrorH(boolean mirrorH) {
        this.mirrorH = mirrorH;
    }

    public boolean isMirror() {
        return isMirror;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setMirror(boolean mirror) {
        isMirror = mirror;
    }

    @Override
    public String toString() {
        return "CameraConfig{" +
                "mirrorV=" + mirrorV +
                ", mirrorH=" + mirrorH +
                ", isMirror=" + isMirror +
                ", rotation=" + rotation +
                '}';
    }

    public static void initCameraConfig() {
        CameraConfig config = CameraConfig.getInstance();
        String mirrorH = DeviceUtils.getProp("persist.qz.mirrorH");
        if (mirrorH != null) {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so a value such
            // as "1" or "yes" gives false.
            config.setMirrorH(Boolean.parseBoolean(mirrorH));
        }
        String mirrorV = DeviceUtils.getProp("persist.qz.mirrorV");
        if (mirrorV != null) {
            config.setMirrorV(Boolean.parseBoolean(mirrorV));
        }
        String isMirror = DeviceUtils.getProp("persist.qz.isMirror");
        if (isMirror != null) {
            config.setMirror(Boolean.parseBoolean(isMirror));
        }
        String rotation = DeviceUtils.getProp("persist.qz.rotation");
        if (rotation != null) {
            // Integer.parseInt throws NumberFormatException for non-numeric text, which ends the
            // method after the mirror flags are already set; "90" gives 90.
            config.setRotation(Integer.parseInt(rotation));
        }
        Log.i("CameraConfig", "initCameraConfig: " + config);
    }
}
