/*
 * Programs automatic power-on and power-off through the zcapi object from the "autoOnOffTime"
 * config, such as "ON|07:30|22:00". init prepares zcapi, registers for EventBus and starts a
 * one-minute delay on a Handler, as each config or time change event also does. When the delay
 * ends, setupTimerPeriod replaces the Timer, which calls setupTimer at once and then every hour.
 * setupTimer finds the next shutdown and the first boot after it, and passes both as {year, month,
 * day, hour, minute} arrays. An empty, malformed or OFF config, or an invalid clock, disables the
 * schedule instead.
 */
package link.qingzhou.pad.hardware;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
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

import com.zcapi;

public class LingkePowerTimer {
    private static final String TAG = "LingKePowerTimer";

    private static LingkePowerTimer powerTimer;

    public static LingkePowerTimer get() {
        if (null == powerTimer) {
            powerTimer = new LingkePowerTimer();
        }
        return powerTimer;
    }

    Context context;
    AlarmManager mgr;
    PendingIntent pendingIntent;
    zcapi zcapi;

    /**
     * zcapi is created and given the context before registering, so every setupTimer run, which
     * only comes after the delay, has it.
     */
    public void init(Context context) {
        zcapi = new zcapi();
        zcapi.getContext(context);
        EventBus.getDefault().register(this);
        this.context = context;

        setupTimerDelay();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventSystemTimeChanged e) {
        Log.i(TAG, "EventSystemTimeChanged: " + e);
        setupTimerDelay();
    }
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventConfigChanged e) {
        Log.i(TAG, "EventConfigChanged: " + e);
        setupTimerDelay();
    }

    Handler handler = new Handler();
    /**
     * removeCallbacks before postDelayed folds several events into one run, 60000 ms after the
     * last one; for example, events at t=0 s and t=30 s give one run at t=90 s.
     */
    private void setupTimerDelay() {
        Log.d(TAG, "延迟1分钟设置开关机时间");
        handler.removeCallbacks(setupTimerRun);
        handler.postDelayed(setupTimerRun, 1 * 60 * 1000);
    }
    Runnable setupTimerRun = () -> {
        setupTimerPeriod();
    };
    Timer timer;
    /**
     * This is a fixed-rate task: the first run is immediate, then one runs every 3600000 ms (1 h),
     * so "today" and "next day" follow the current date. The previous timer is cancelled first.
     */
    private void setupTimerPeriod() {
        // A cancelled Timer cannot take new tasks, so a fresh one is built each time and only the
        // newest keeps the hourly recompute.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer("PowerOffTimer");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                setupTimer();
            }
        }, 0, 60 *60 * 1000);
    }
    /**
     * Runs on the Timer's thread and reads the config again on each run, so the hourly run also
     * picks up the current date.
     */
    private void setupTimer() {
        String timerConfig = DeviceConfigV2.get().getString("autoOnOffTime");
        Log.i(TAG, "设置自动开机开始："+timerConfig);
        String regex = "^(OFF|ON)\\|([0-2][0-9]):([0-5][0-9])\\|([0-2][0-9]):([0-5][0-9])$";
        Pattern p = Pattern.compile(regex);
        // The OFF flag turns power on/off off, and so does an invalid clock. A later time-change
        // event or the hourly run retries.
        if (StringUtils.isEmpty(timerConfig) || !p.matcher(timerConfig).matches() || timerConfig.startsWith("OFF") || !TimeUtils.currentTimeValid()) {
            if (!TimeUtils.currentTimeValid()) {
                Log.e(TAG, "current time invalid: " + System.currentTimeMillis() + ", will not setup timer.");
            }
            zcapi.setPowetOnOffTime(false, null, null);
            Log.e(TAG, "无效配置，取消自动开关机功能：" + timerConfig);
            return;
        }
        try {
            // The anchored regex has already matched, so each replaceAll returns one group;
            // "ON|07:30|22:00" yields 7, 30, 22 and 0.
            int bootHour = Integer.valueOf(timerConfig.replaceAll(regex, "$2"));
            int bootMin = Integer.valueOf(timerConfig.replaceAll(regex, "$3"));
            int shutdownHour = Integer.valueOf(timerConfig.replaceAll(regex, "$4"));
            int shutdownMin = Integer.valueOf(timerConfig.replaceAll(regex, "$5"));

            // 设置自动开机
            Date bootDate = DateUtil.todayWithHoursAndMin(bootHour, bootMin);
            // A time already past today moves to the next day, so both dates lie in the future.
            if (bootDate.before(new Date())) {
                bootDate = DateUtil.nextDayWithHoursAndMin(bootHour, bootMin);
            }

            // 设置自动关机
            Date shutdownDate = DateUtil.todayWithHoursAndMin(shutdownHour, shutdownMin);
            if (shutdownDate.before(new Date())) {
                shutdownDate = DateUtil.nextDayWithHoursAndMin(shutdownHour, shutdownMin);
            }

            // 开机时间需晚于关机时间：开机顺延一天（可能已是明天，再延到后天）
            if (bootDate.before(shutdownDate)) {
                bootDate = new Date(bootDate.getTime() + 24 * 60 * 60 * 1000L);
            }

            // At 23:00 with "ON|07:30|22:00", shutdown is tomorrow 22:00, and boot moves from
            // tomorrow to the day after, so bootTime holds that day with 7 and 30. The date parts
            // come from the shifted dates, while hour and minute come straight from the config.
            int[] bootTime = new int[] {DateUtil.getYear(bootDate), DateUtil.getMonth(bootDate), DateUtil.getDay(bootDate), bootHour, bootMin};
            int[] shutdownTime = new int[] {DateUtil.getYear(shutdownDate), DateUtil.getMonth(shutdownDate), DateUtil.getDay(shutdownDate), shutdownHour, shutdownMin};

            // true with both arrays enables the schedule; the disabling call above passes false
            // and two nulls.
            zcapi.setPowetOnOffTime(true, bootTime, shutdownTime);

            Log.i(TAG, "设置自动开机成功：" + DateUtil.dateToString(bootDate, "yyyy-MM-dd HH:mm:ss"));

            Log.i(TAG, "设置自动关机成功：" + DateUtil.dateToString(shutdownDate, "yyyy-MM-dd HH:mm:ss"));

        } catch (Exception e) {
            // Any exception in the block ends here with only a log of the config, and zcapi keeps
            // whatever it last received.
            Log.e(TAG, "格式不匹配：" + timerConfig);
            e.printStackTrace();
        }
    }

}
