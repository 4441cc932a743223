/*
 * Controls board features by sending broadcast intents through the application context stored by
 * init. init must run first, because until then every send is dropped without a log. setPowerTime
 * turns the autoOnOffTime config into the next boot and shutdown times. It broadcasts both times
 * and then the enable flag.
 */
package link.qingzhou.common.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import link.qingzhou.common.config.DeviceConfigV2;

/**
 * 板卡的系统功能（置顶、导航栏、读卡器供电、定时开关机）。板卡的系统服务收这些广播；本应用只发出。
 */
public class DeviceInfoUtil {
    private static final String TAG = "DeviceInfoUtil";

    public static final String ACTION_FORCE_TOP = "link.qingzhou.board.forceTop";
    public static final String ACTION_OPEN_COM_READER = "link.qingzhou.board.openComReader";
    public static final String ACTION_SET_BOOT_DATE = "link.qingzhou.board.setBootDate";
    public static final String ACTION_SET_SHUTDOWN_DATE = "link.qingzhou.board.setShutdownDate";
    public static final String ACTION_SET_AUTO_ON_OFF = "link.qingzhou.board.setAutoOnOff";

    /** 与 pad/hardware 中各定时器相同的格式：ON|开机HH:mm|关机HH:mm */
    private static final Pattern POWER_TIME = Pattern.compile("^(OFF|ON)\\|([0-2][0-9]):([0-5][0-9])\\|([0-2][0-9]):([0-5][0-9])$");

    private static Context context;

    public static void init(Context ctx, String boardFlavor) {
        // Keeps the application context rather than the caller's, so the static field does not
        // hold on to any single screen.
        context = ctx.getApplicationContext();
        Log.i(TAG, "init, flavor: " + boardFlavor);
    }

    public static void forceTop(boolean top) {
        // Each action here that carries a value puts it under the extra name key.
        send(new Intent(ACTION_FORCE_TOP).putExtra("key", top));
    }

    public static void showNavBar(boolean show) {
        // No extra; the action string alone says show or hide.
        send(new Intent(show ? "show.systemui" : "hide.systemui"));
    }

    public static void openComReader() {
        send(new Intent(ACTION_OPEN_COM_READER).putExtra("key", true));
    }

    /**
     * 按配置 autoOnOffTime 设置下一次开机和关机时间；OFF 或格式不对时取消定时开关机
     */
    public static void setPowerTime() {
        String timerConfig = DeviceConfigV2.get().getString("autoOnOffTime");
        Matcher m = POWER_TIME.matcher(timerConfig == null ? "" : timerConfig);
        // Cancels when there is no match or the mode is OFF, including null or empty config, which
        // becomes an empty string and fails to match.
        if (!m.matches() || !"ON".equals(m.group(1))) {
            Log.i(TAG, "取消自动开关机：" + timerConfig);
            send(new Intent(ACTION_SET_AUTO_ON_OFF).putExtra("key", false));
            return;
        }
        // Each time is its own next future occurrence. At 21:00 with ON|07:00|22:00, boot is
        // tomorrow at 07:00 and shutdown is today at 22:00.
        Date boot = DateUtil.nextWithHoursAndMin(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        Date shutdown = DateUtil.nextWithHoursAndMin(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
        // Times go out as epoch milliseconds, and the enable flag is sent after both of them.
        send(new Intent(ACTION_SET_BOOT_DATE).putExtra("key", boot.getTime()));
        send(new Intent(ACTION_SET_SHUTDOWN_DATE).putExtra("key", shutdown.getTime()));
        send(new Intent(ACTION_SET_AUTO_ON_OFF).putExtra("key", true));
        Log.i(TAG, "自动开机：" + boot + "，自动关机：" + shutdown);
    }

    private static void send(Intent intent) {
        // Before init the context is null and the intent is dropped silently.
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }
}
