/*
 * Keeps a daily automatic boot and shutdown from the "autoOnOffTime" config, for example
 * "ON|07:30|22:00". Boot and shutdown dates go to the system as broadcasts that carry epoch
 * milliseconds. The shutdown itself is timed in-process: a single-thread scheduled executor runs a
 * task that sends the shutdown broadcast when its delay ends. init creates the executor and
 * registers for EventBus. init and every config or system-time change call setupTimer at once,
 * with no delay. Boot and shutdown are each the next occurrence of their own time, with no
 * ordering between them. An empty, malformed or OFF config, or an invalid clock, goes to clear.
 */
package link.qingzhou.pad.hardware;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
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

public class HraPowerTimer {
    private static final String TAG = "PowerTimer";

    private static HraPowerTimer powerTimer;

    public static HraPowerTimer get() {
        if (null == powerTimer) {
            powerTimer = new HraPowerTimer();
        }
        return powerTimer;
    }

    Context context;
    /**
     * Created in init; setupTimer and clear depend on it, so init must run before any event
     * arrives.
     */
    ScheduledExecutorService service;
    /**
     * Holds the one pending shutdown; both setupTimer and clear cancel it before anything new is
     * armed.
     */
    ScheduledFuture<?> scheduledFuture;

    /**
     * Runs once on the executor thread when the delay ends; nothing reschedules it, so the next
     * shutdown needs another setupTimer.
     */
    Runnable scheduleRunable = new Runnable() {
        @Override
        public void run() {
            new Date();
            Log.d(TAG, "shutdown ...");
            shutDown();
        }
    };

    public void init(Context context) {
        EventBus.getDefault().register(this);
        this.context = context;
        service = Executors.newSingleThreadScheduledExecutor();

        setupTimer();
    }

    private void shutDown() {
        Intent intent = new Intent("com.hra.shutdown");
        context.sendBroadcast(intent);
    }
    private void setShutdown(Date shutdownDate) {
        Intent intent = new Intent("com.hra.setShutdownDate");
        // The conditional has type long, so the extra is a long of epoch milliseconds, or 0 for
        // null, which is how clear and setupTimer reset the date.
        intent.putExtra("key", shutdownDate == null ? 0 : shutdownDate.getTime());
        context.sendBroadcast(intent);
    }
    private void setBoot(Date bootDate) {
        Intent intent = new Intent("com.hra.setBootDate");
        intent.putExtra("key", bootDate == null ? 0 : bootDate.getTime());
        context.sendBroadcast(intent);
    }
    /**
     * Cancels the pending local shutdown, sends zero dates and turns both auto flags off. This is
     * the path taken when the config is OFF or invalid, or the clock is invalid.
     */
    private void clear() {
        if (null != scheduledFuture) {
            // cancel(false) stops a task that has not started yet but does not interrupt one that
            // is already sending the broadcast.
            scheduledFuture.cancel(false);
        }
        setBoot(null);
        setShutdown(null);
        Intent intent = new Intent("com.hra.setAutoShutdown");
        intent.putExtra("key", false);
        context.sendBroadcast(intent);
        intent = new Intent("com.hra.setAutoBoot");
        intent.putExtra("key", false);
        context.sendBroadcast(intent);
    }

    /**
     * Both handlers run on an EventBus background thread and call setupTimer directly, so
     * setupTimer can run on different threads over time.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventConfigChanged e) {
        Log.i(TAG, "EventConfigChanged: " + e);
        setupTimer();
    }
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventSystemTimeChanged e) {
        Log.i(TAG, "EventSystemTimeChanged: " + e);
        setupTimer();
    }

    /**
     * 设置开关机
     */
    private void setupTimer() {
        String timerConfig = DeviceConfigV2.get().getString("autoOnOffTime");
        String regex = "^(OFF|ON)\\|([0-2][0-9]):([0-5][0-9])\\|([0-2][0-9]):([0-5][0-9])$";
        Pattern p = Pattern.compile(regex);
        if (StringUtils.isEmpty(timerConfig) || !p.matcher(timerConfig).matches() || timerConfig.startsWith("OFF") || !TimeUtils.currentTimeValid()) {
            if (!TimeUtils.currentTimeValid()) {
                Log.e(TAG, "current time invalid: " + System.currentTimeMillis() + ", will not setup timer.");
            }
            clear();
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
            if (bootDate.before(new Date())) {
                bootDate = DateUtil.nextDayWithHoursAndMin(bootHour, bootMin);
                Log.i(TAG, "auto boot time is pass, set next day." + bootDate);
            }
            // The boot date is sent before the shutdown is planned, so a later exception still
            // leaves this boot date in place.
            setBoot(bootDate);
            Log.i(TAG, "设置自动开机成功：" + bootDate);

            // 设置自动关机
            setShutdown(null);
            // The system shutdown date has just been reset to 0, because the shutdown here is sent
            // by the executor task rather than set as a date.
            Date shutdownDate = DateUtil.todayWithHoursAndMin(shutdownHour, shutdownMin);
            if (shutdownDate.before(new Date())) {
                shutdownDate = DateUtil.nextDayWithHoursAndMin(shutdownHour, shutdownMin);
                Log.i(TAG, "shutdown time is pass, set next day." + shutdownDate);
            }
            // Whole seconds from now to the shutdown; for example, 21:59:30 with a 22:00 shutdown
            // gives 30.
            int delay = (int) ((shutdownDate.getTime() - System.currentTimeMillis()) / 1000);
            // Cancelling before scheduling keeps at most one pending shutdown, so an earlier time
            // is never left armed after a change.
            if (null != scheduledFuture) {
                scheduledFuture.cancel(false);
            }
            scheduledFuture = service.schedule(scheduleRunable, delay, TimeUnit.SECONDS);
            Log.i(TAG, "system will shutdown in：" + delay);

        } catch (Exception e) {
            // Any exception in the block ends here with only a log; the boot date may already have
            // been sent.
            Log.e(TAG, "格式不匹配：" + timerConfig);
            e.printStackTrace();
        }
    }

}
