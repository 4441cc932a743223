/*
 * Applies the autoOnOffTime schedule through the SmdtManager created in init, which also builds a
 * broadcast PendingIntent and fetches the AlarmManager. Unlike the handler-based variants, init,
 * system-time changes and configuration changes call setupTimer directly, the events on an
 * EventBus background thread. setupTimer reads and validates the config, then hands the off and on
 * clock times to smdtSetTimingSwitchMachine with flag "1", or empty times with flag "0" when the
 * config is empty, malformed or disabled or the clock is invalid.
 */
package link.qingzhou.pad.hardware;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.smdt.SmdtManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;
import java.util.regex.Pattern;

import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.eventbus.EventConfigChanged;
import link.qingzhou.common.eventbus.EventSystemTimeChanged;
import link.qingzhou.common.utils.DateUtil;
import link.qingzhou.common.utils.StringUtils;
import link.qingzhou.common.utils.TimeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XingMaPowerTimer {

    Context context;


    private static final String TAG = "PowerTimer";
    private static XingMaPowerTimer powerTimer;
    private SmdtManager smdt;
    AlarmManager mgr;
    PendingIntent pendingIntent;

    public static XingMaPowerTimer get() {
        if (powerTimer == null) {
            powerTimer = new XingMaPowerTimer();
        }
        return powerTimer;
    }

    /**
     * Returns null until init has run.
     */
    public SmdtManager getSmdtManager() {
        return smdt;
    }

    public void init(Context context) {
        // Created before register, so event-triggered runs never see a null manager.
        smdt = SmdtManager.create(context);
        EventBus.getDefault().register(this);
        this.context = context;

        Intent intent = new Intent();
        intent.setAction("wits.com.simahuan.shutdown");
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Runs synchronously on the caller's thread, so the schedule is applied before init
        // returns.
        setupTimer();
    }

    /**
     * Every system-time or config event reapplies the schedule at once, with no debouncing.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventSystemTimeChanged event) {
        Log.i(TAG, "EventSystemTimeChanged: " + event);
        setupTimer();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventConfigChanged event) {
        Log.i(TAG, "EventConfigChanged: " + event);
        setupTimer();
    }

    private void setupTimer() {
        String value = DeviceConfigV2.get().getString("autoOnOffTime");
        // Format: "OFF|ON" flag, then power-on HH:mm, then power-off HH:mm, separated by '|'
        Pattern regex = Pattern.compile("^(OFF|ON)\\|([0-2][0-9]):([0-5][0-9])\\|([0-2][0-9]):([0-5][0-9])$");

        // Reached when the value is empty, fails the pattern, carries the OFF flag or the clock is
        // not valid; the inner check only adds a log line.
        if (StringUtils.isEmpty(value) || !regex.matcher(value).matches() || value.startsWith("OFF") || !TimeUtils.currentTimeValid()) {
            if (!TimeUtils.currentTimeValid()) {
                Log.e(TAG, "current time invalid: " + System.currentTimeMillis() + ", will not setup timer.");
            }
            smdt.smdtSetTimingSwitchMachine("", "", "0");
            Log.e(TAG, "无效配置，取消自动开关机功能：" + value);
            return;
        }

        try {

            // The whole-string match lets replaceAll return a single group: "ON|07:30|22:00" gives
            // 7, 30, 22 and 0 for $2 to $5.
            int onHour = Integer.valueOf(value.replaceAll("^(OFF|ON)\\|([0-2][0-9]):([0-5][0-9])\\|([0-2][0-9]):([0-5][0-9])$", "$2"));
            int onMin = Integer.valueOf(value.replaceAll("^(OFF|ON)\\|([0-2][0-9]):([0-5][0-9])\\|([0-2][0-9]):([0-5][0-9])$", "$3"));
            int offHour = Integer.valueOf(value.replaceAll("^(OFF|ON)\\|([0-2][0-9]):([0-5][0-9])\\|([0-2][0-9]):([0-5][0-9])$", "$4"));
            int offMin = Integer.valueOf(value.replaceAll("^(OFF|ON)\\|([0-2][0-9]):([0-5][0-9])\\|([0-2][0-9]):([0-5][0-9])$", "$5"));

            // onTime and offTime only feed the log lines below; the device call receives bare
            // clock times, and no on-after-off adjustment is made here.
            Date onTime = DateUtil.todayWithHoursAndMin(onHour, onMin);
            if (onTime.before(new Date())) {
                onTime = DateUtil.nextDayWithHoursAndMin(onHour, onMin);
            }
            Date offTime = DateUtil.todayWithHoursAndMin(offHour, offMin);
            if (offTime.before(new Date())) {
                offTime = DateUtil.nextDayWithHoursAndMin(offHour, offMin);
            }

            // The integers are joined without zero padding: "ON|07:05|22:00" sends "22:0" as off
            // and "7:5" as on.
            smdt.smdtSetTimingSwitchMachine(offHour + ":" + offMin, onHour + ":" + onMin, "1");
            Log.i(TAG, "设置自动开机成功：" + DateUtil.dateToString(onTime, "yyyy-MM-dd HH:mm:ss"));
            Log.i(TAG, "设置自动关机成功：" + DateUtil.dateToString(offTime, "yyyy-MM-dd HH:mm:ss"));

        } catch (Exception exception) {
            // Errors are only logged; the next event or init retries.
            Log.e(TAG, "格式不匹配：" + value);
            exception.printStackTrace();
        }
    }

}
