/*
 * Lazily created singleton whose qzInit writes one info log line with the configured device id,
 * this device's MAC and the app package name, and keeps no state.
 */
package link.qingzhou.common.iot;

import android.content.Context;
import android.util.Log;

import link.qingzhou.common.config.ConfigUtil;
import link.qingzhou.common.utils.DeviceUtils;

/**
 * 物联网平台接入。平台是下发命令的服务端，这里不重建：qzInit 只记录设备的启动。
 */
public class AliIotUtils {
    private static final String TAG = "AliIotUtils";
    private static AliIotUtils instance;

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized AliIotUtils getInstance() {
        if (instance == null) {
            instance = new AliIotUtils();
        }
        return instance;
    }

    public void qzInit(Context context) {
        Log.i(TAG, "device start, id: " + ConfigUtil.getDeviceId() + ", mac: " + DeviceUtils.getMac()
                + ", package: " + context.getPackageName());
    }
}
