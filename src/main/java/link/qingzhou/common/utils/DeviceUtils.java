package link.qingzhou.common.utils;

import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceUtils {

    /** 系统属性的值，未设置时为 null */
    public static String getProp(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            String value = (String) c.getMethod("get", String.class).invoke(null, key);
            return value == null || value.isEmpty() ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    /** 本机的 MAC 地址（首个有硬件地址的网卡），形如 AA:BB:CC:DD:EE:FF；没有时为空串 */
    public static String getMac() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                if (hw == null || hw.length == 0 || ni.isLoopback()) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : hw) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
