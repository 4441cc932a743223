/*
 * Schedules the device's automatic power-off and power-on through PhApiManager, from the
 * "autoOnOffTime" config string such as "ON|07:30|22:00" (flag, boot time, shutdown time). init
 * must run first: it gets the manager, registers for EventBus and queues the first setup. init and
 * the config and system-time change events all go through setupTimerDelay. That method waits one
 * minute, then setupTimer reads the config, works out the next shutdown instant and the seconds
 * until the first boot after it, and hands both to schedulePowerOnOff2. An empty, malformed or OFF
 * config, or an invalid clock, cancels the schedule instead.
 */
package link.qingzhou.pad.hardware;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dnake.api.manager.PhApiManager;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaiQingPowerTimer {
    private static final String TAG = "HaiQingPowerTimer";

    private static final Logger log = LoggerFactory.getLogger(HaiQingPowerTimer.class);

    private static HaiQingPowerTimer powerTimer;

    /**
     * Lazily creates one shared instance on the first call; its Handler field binds to the Looper
     * of the thread that makes this call.
     */
    public static HaiQingPowerTimer get() {
        if (null == powerTimer) {
            powerTimer = new HaiQingPowerTimer();
        }
        return powerTimer;
    }

    Context context;
    PhApiManager phApiManager;

	public PhApiManager getPhApiManager() {
		return phApiManager;
	}

	/**
	 * phApiManager is set before registering, so any setupTimer run caused by a later event
	 * already has a manager.
	 */
	public void init(Context context) {
        this.phApiManager = PhApiManager.getInstance(context);
        EventBus.getDefault().register(this);
        this.context = context;
        setupTimerDelay();
    }

    /**
     * Runs on an EventBus background thread but only reposts the delayed setup, so setupTimer
     * itself runs on the Handler's thread.
     */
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
     * removeCallbacks before postDelayed folds a burst of events into one setupTimer run, 60000 ms
     * after the last event; for example, events at t=0 s and t=20 s give a single run at t=80 s.
     */
    private void setupTimerDelay() {
        Log.d(TAG, "延迟1分钟设置开关机时间");
        handler.removeCallbacks(setupTimerRun);
        handler.postDelayed(setupTimerRun, 1 * 60 * 1000);
    }
    Runnable setupTimerRun = () -> {
        setupTimer();
    };

    private void setupTimer() {
        String timerConfig = DeviceConfigV2.get().getString("autoOnOffTime");

        String regex = "^(OFF|ON)\\|([0-2][0-9]):([0-5][0-9])\\|([0-2][0-9]):([0-5][0-9])$";
        Pattern p = Pattern.compile(regex);
        // The OFF flag cancels the schedule, and so does a clock not yet valid. The next
        // EventSystemTimeChanged sets it up again.
        if (StringUtils.isEmpty(timerConfig) || !p.matcher(timerConfig).matches() || timerConfig.startsWith("OFF") || !TimeUtils.currentTimeValid()) {
            if (!TimeUtils.currentTimeValid()) {
                Log.e(TAG, "current time invalid: " + System.currentTimeMillis() + ", will not setup timer.");
            }
            phApiManager.schedulePowerOnOff2(false, 9999, 9999);
            Log.e(TAG, "无效配置，取消自动开关机功能：" + timerConfig);
            return;
        }
        try {
            // The regex is anchored and already matched, so replaceAll swaps the whole string for
            // one group; "ON|07:30|22:00" gives "07" for $2, which Integer.valueOf reads as 7.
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

            // At 10:00 with "ON|07:30|22:00", boot is tomorrow 07:30 and shutdown is today 22:00,
            // so onTime is 34200 s. At 23:00 the same config gives shutdown tomorrow 22:00 and
            // boot the day after at 07:30, again 34200 s.
            long bootTimestamp = bootDate.getTime();
            long shutdownTimestamp = shutdownDate.getTime();
            // 关机到开机的间隔（秒）
            long onTime = (bootTimestamp - shutdownTimestamp) / 1000;

            // The shutdown is given as an epoch-millisecond instant and the boot as seconds after
            // it; the call's return value is only logged.
            Log.i(TAG, "设置自动开关机结果:" + phApiManager.schedulePowerOnOff2(true, shutdownTimestamp, onTime));
            Log.i(TAG, "设置自动开机成功：" + DateUtil.dateToString(bootDate, "yyyy-MM-dd HH:mm:ss"));
            Log.i(TAG, "设置自动关机成功：" + DateUtil.dateToString(shutdownDate, "yyyy-MM-dd HH:mm:ss"));

        } catch (Exception e) {
            // Any exception in the block lands here, including one from the manager call; it is
            // logged with the config, and nothing is scheduled or cancelled.
            Log.e(TAG, "格式不匹配：" + timerConfig);
            e.printStackTrace();
        }
    }

}
