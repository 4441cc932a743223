/*
 * Schedules the device's next automatic power-on and power-off through the MyManager obtained in
 * init. Startup, system-time changes and configuration changes all go through setupTimerDelay,
 * which debounces them on the handler so setupTimer runs once, a minute after the last trigger.
 * setupTimer reads autoOnOffTime from DeviceConfigV2, turns both clock times into future dates
 * with on placed after off, and passes them as year, month, day, hour, minute arrays; empty,
 * malformed or disabled config, or an invalid clock, sends zero arrays instead.
 */
package link.qingzhou.pad.hardware;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ys.rkapi.MyManager;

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

public class YiShengPowerTimer {

    Context context;
    /**
     * The no-argument constructor binds this to the Looper of the thread that first calls get(),
     * where all delayed setupTimer runs execute.
     */
    Handler handler = new Handler();

    private static final String TAG = "YiShengPowerTimer";
    private static YiShengPowerTimer powerTimer;
    private MyManager myManager;

    Runnable setupTimerRun = () -> setupTimer();

    public static YiShengPowerTimer get() {
        if (powerTimer == null) {
            powerTimer = new YiShengPowerTimer();
        }
        return powerTimer;
    }

    public void init(Context context) {
        // Obtained before register, so event-triggered runs never find myManager null.
        myManager = MyManager.getInstance(context);
        EventBus.getDefault().register(this);
        this.context = context;
        setupTimerDelay();
    }

    /**
     * Arrives on an EventBus background thread and only posts to the handler.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventSystemTimeChanged event) {
        Log.i(TAG, "EventSystemTimeChanged: " + event);
        setupTimerDelay();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventConfigChanged event) {
        Log.i(TAG, "EventConfigChanged: " + event);
        setupTimerDelay();
    }

    /**
     * Removing the pending run first restarts the 60 000 ms wait: triggers at 0 s and 40 s yield
     * one run at 100 s.
     */
    private void setupTimerDelay() {
        Log.d(TAG, "延迟1分钟设置开关机时间");
        handler.removeCallbacks(setupTimerRun);
        handler.postDelayed(setupTimerRun, 60_000);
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
            // Both arrays are five zeros, in the same five-slot shape built further down.
            int[] onTime = {0, 0, 0, 0, 0};
            int[] offTime = {0, 0, 0, 0, 0};
            myManager.setPowerOnOff(onTime, offTime);
            Log.e(TAG, "无效配置，取消自动开关机功能：" + value);
            return;
        }

        try {

            // The pattern spans the whole string, so replaceAll keeps one group: "ON|07:30|22:00"
            // gives 7, 30, 22 and 0.
            int onHour = Integer.valueOf(value.replaceAll("^(OFF|ON)\\|([0-2][0-9]):([0-5][0-9])\\|([0-2][0-9]):([0-5][0-9])$", "$2"));
            int onMin = Integer.valueOf(value.replaceAll("^(OFF|ON)\\|([0-2][0-9]):([0-5][0-9])\\|([0-2][0-9]):([0-5][0-9])$", "$3"));
            int offHour = Integer.valueOf(value.replaceAll("^(OFF|ON)\\|([0-2][0-9]):([0-5][0-9])\\|([0-2][0-9]):([0-5][0-9])$", "$4"));
            int offMin = Integer.valueOf(value.replaceAll("^(OFF|ON)\\|([0-2][0-9]):([0-5][0-9])\\|([0-2][0-9]):([0-5][0-9])$", "$5"));

            Date onTime = DateUtil.todayWithHoursAndMin(onHour, onMin);
            // A time already past today moves to tomorrow at the same clock time.
            if (onTime.before(new Date())) {
                onTime = DateUtil.nextDayWithHoursAndMin(onHour, onMin);
            }
            Date offTime = DateUtil.todayWithHoursAndMin(offHour, offMin);
            if (offTime.before(new Date())) {
                offTime = DateUtil.nextDayWithHoursAndMin(offHour, offMin);
            }
            // The next power-on must come after the next power-off
            if (onTime.before(offTime)) {
                // At 06:00 with on 07:30 and off 22:00, on (today 07:30) precedes off (today
                // 22:00), so on moves one day on, to tomorrow 07:30; at 23:00 both are already
                // tomorrow, and on moves to the day after.
                onTime = new Date(onTime.getTime() + 24 * 60 * 60 * 1000L);
            }

            // Year, month and day come from the adjusted dates, while hour and minute are the
            // parsed config values, which agree because the dates were built from them.
            int[] onTimeArray = {DateUtil.getYear(onTime), DateUtil.getMonth(onTime), DateUtil.getDay(onTime), onHour, onMin};
            int[] offTimeArray = {DateUtil.getYear(offTime), DateUtil.getMonth(offTime), DateUtil.getDay(offTime), offHour, offMin};
            myManager.setPowerOnOff(onTimeArray, offTimeArray);

            Log.i(TAG, "设置自动开机成功：" + DateUtil.dateToString(onTime, "yyyy-MM-dd HH:mm:ss"));
            Log.i(TAG, "设置自动关机成功：" + DateUtil.dateToString(offTime, "yyyy-MM-dd HH:mm:ss"));

        } catch (Exception exception) {
            // Errors are only logged; the next trigger retries after its own delay.
            Log.e(TAG, "格式不匹配：" + value);
            exception.printStackTrace();
        }
    }

}
