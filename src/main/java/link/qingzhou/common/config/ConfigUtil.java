/*
 * Reads the saved device id, with 0 meaning no device is saved.
 */
package link.qingzhou.common.config;

import link.qingzhou.common.dto.DeviceDo;

public class ConfigUtil {

    /** 已保存的设备 id，未注册时为 0 */
    public static int getDeviceId() {
        DeviceDo device = DeviceConfigV2.get().getDevice();
        return device == null ? 0 : device.getId();
    }
}
