/*
 * Reads device identity and network facts and parses license text. Each method catches its own
 * errors and returns null or an empty string instead of throwing. getProp reaches SystemProperties
 * by reflection. getMac and getActiveIpAddress walk network interfaces in the order the platform
 * lists them.
 */
package link.qingzhou.common.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceUtils {

    /** 系统属性的值，未设置时为 null */
    public static String getProp(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            String value = (String) c.getMethod("get", String.class).invoke(null, key);
            // An empty property is reported as null, so callers need only one check.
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
                // Skips interfaces without a hardware address and loopback; the first remaining
                // one wins, so the result follows interface order.
                if (hw == null || hw.length == 0 || ni.isLoopback()) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : hw) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Formatter treats a negative byte as unsigned, so (byte) -85 prints AB, not
                    // FFFFFFAB.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        // Also reached after any exception while listing interfaces.
        return "";
    }

    /** 设备序列号（ro.serialno），没有时为空串 */
    public static String getSn() {
        String sn = getProp("ro.serialno");
        return sn == null ? "" : sn;
    }

    /** 当前在用网卡的 IPv4 地址，没有时为空串 */
    public static String getActiveIpAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only interfaces that are up and not loopback count; within one, the first IPv4
                // address is returned and IPv6 addresses are skipped.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * 解析授权文件 key.cer 的内容（JSON：type、mac 列表、deadline 形如 yyyyMMdd），不是授权内容时为 null
     */
    public static DeviceAccreditBody analysis(String text) {
        try {
            DeviceAccreditBody body = JSON.parseObject(text, DeviceAccreditBody.class);
            // JSON that parses but has no type gives null, just like malformed text.
            return body == null || body.getType() == null ? null : body;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Field names type, mac and deadline must match the JSON keys for fastjson to fill them;
     * analysis checks only type.
     */
    public static class DeviceAccreditBody {
        private Integer type;
        private List<String> mac;
        private String deadline;

        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public List<String> getMac() {
            return mac;
        }

        public void setMac(List<String> mac) {
            this.mac = mac;
        }

        public String getDeadline() {
            return deadline;
        }

        public void setDeadline(String deadline) {
            this.deadline = deadline;
        }
    }
}
