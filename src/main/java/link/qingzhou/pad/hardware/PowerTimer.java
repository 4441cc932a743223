/*
 * Sets automatic boot and shutdown from the "autoOnOffTime" config, such as "ON|07:30|22:00", only
 * when an EventConfigChanged event arrives. init does not apply the current config, and there is
 * no clock check. The boot is written through ZS328Utils as seconds from now. The shutdown is an
 * AlarmManager alarm that sends a broadcast at the shutdown time. Each time is the next occurrence
 * of its own hour and minute, with no ordering between them. init must run first, because the
 * handler uses the alarm manager and pending intent it creates.
 */
package link.qingzhou.pad.hardware;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.wits.autoonoff.ZS328Utils;

import java.util.Date;
import java.util.regex.Pattern;

import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.eventbus.EventConfigChanged;
import link.qingzhou.common.utils.DateUtil;
import link.qingzhou.common.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PowerTimer {
    private static final String TAG = "PowerTimer";

    private static PowerTimer powerTimer;

    public static PowerTimer get() {
        if (null == powerTimer) {
            powerTimer = new PowerTimer();
        }
        return powerTimer;
    }

    Context context;
    AlarmManager mgr;
    PendingIntent pendingIntent;

    public void init(Context context) {
        EventBus.getDefault().register(this);
        this.context = context;
        Intent intent = new Intent();
        intent.setAction("wits.com.simahuan.shutdown");
        // The handler cancels and re-sets the alarm with this single PendingIntent, so at most one
        // shutdown alarm is pending.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventConfigChanged e) {
        Log.i(TAG, "EventConfigChanged: " + e);
        String timerConfig = DeviceConfigV2.get().getString("autoOnOffTime");

        String regex = "^(OFF|ON)\\|([0-2][0-9]):([0-5][0-9])\\|([0-2][0-9]):([0-5][0-9])$";
        Pattern p = Pattern.compile(regex);
        // The OFF flag cancels as an invalid value does.
        if (StringUtils.isEmpty(timerConfig) || !p.matcher(timerConfig).matches() || timerConfig.startsWith("OFF")) {
            // On this path the boot setting is written again and the shutdown alarm is cancelled,
            // so neither earlier time stays in force.
            ZS328Utils.writeOnTimeToMC(0, 100);
            mgr.cancel(pendingIntent);
            Log.e(TAG, "无效配置，取消自动开关机功能：" + timerConfig);
            return;
        }
        try {
            int bootHour = Integer.valueOf(timerConfig.replaceAll(regex, "$2"));
            int bootMin = Integer.valueOf(timerConfig.replaceAll(regex, "$3"));
            int shutdownHour = Integer.valueOf(timerConfig.replaceAll(regex, "$4"));
            int shutdownMin = Integer.valueOf(timerConfig.replaceAll(regex, "$5"));

            // 设置自动开机
            Date bootDate = DateUtil.todayWithHoursAndMin(bootHour, bootMin);
            if (bootDate.before(new Date())) {
                bootDate = DateUtil.nextDayWithHoursAndMin(bootHour, bootMin);
            }
            // Seconds until the boot; at 10:00 with boot 07:30 the boot falls tomorrow and
            // duration is 77400 (21.5 h).
            int duration = (int) ((bootDate.getTime() - System.currentTimeMillis()) / 1000);
            // The write is repeated with no pause until it returns true, so the event thread stays
            // here until it succeeds.
            while (!ZS328Utils.writeOnTimeToMC(1, duration)) {
            }
            Log.i(TAG, "设置自动开机成功："+bootDate+", duration: " + duration);

            // 设置自动关机
            Date shutdownDate = DateUtil.todayWithHoursAndMin(shutdownHour, shutdownMin);
            if (shutdownDate.before(new Date())) {
                shutdownDate = DateUtil.nextDayWithHoursAndMin(shutdownHour, shutdownMin);
            }
            mgr.cancel(pendingIntent);
            // RTC takes wall-clock milliseconds and does not wake the device, so the broadcast
            // goes out at shutdownDate, or at the first wake after it.
            mgr.set(AlarmManager.RTC, shutdownDate.getTime(), pendingIntent);
            Log.i(TAG, "设置自动关机成功："+shutdownDate);

        } catch (Exception e2) {
            // Any exception ends here with a log; if it comes after the boot write, the boot stays
            // set while the alarm is unchanged.
            Log.e(TAG, "格式不匹配：" + timerConfig);
            e2.printStackTrace();
        }
    }
}
