/*
 * Schedules one daily reboot broadcast through AlarmManager at the time in the rebootTime config.
 * init must run first: it stores the context, builds the broadcast PendingIntent and subscribes to
 * config changes. setup always cancels the pending alarm, then sets a new one only when rebootTime
 * matches two-digit HH:mm.
 */
package link.qingzhou.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.eventbus.EventConfigChanged;
import link.qingzhou.common.utils.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 每日定时重启：在配置 rebootTime（HH:mm）发出板卡的重启广播；配置改变时重新设置，空或格式不对时取消
 */
public class RebootService {
    private static final String TAG = "RebootService";
    public static final String ACTION_REBOOT = "link.qingzhou.board.reboot";
    /**
     * Two-digit hour and minute, as in "03:30". A single digit such as "3:30" does not match.
     */
    private static final Pattern REBOOT_TIME = Pattern.compile("^([0-2][0-9]):([0-5][0-9])$");

    private static RebootService instance;

    private Context context;
    private PendingIntent rebootIntent;
    private String flavor;

    /**
     * Shared singleton. Nothing works until init gives it a context.
     */
    public static synchronized RebootService getInstance() {
        if (instance == null) {
            instance = new RebootService();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // The same request code and intent each time, so cancel in setup finds and removes the
        // alarm set earlier.
        rebootIntent = PendingIntent.getBroadcast(this.context, 0,
                new Intent(ACTION_REBOOT), PendingIntent.FLAG_IMMUTABLE);
        // Avoids a double subscription, which EventBus rejects, when init is called again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setup();
    }

    /**
     * Used only in the schedule log line.
     */
    public void setFLAVOR(String flavor) {
        this.flavor = flavor;
    }

    /**
     * BACKGROUND mode keeps alarm work off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventConfigChanged event) {
        setup();
    }

    private void setup() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelled first, so a cleared or invalid rebootTime leaves no alarm, and a new time
        // replaces the old one.
        alarmManager.cancel(rebootIntent);
        String rebootTime = DeviceConfigV2.get().getString("rebootTime");
        Matcher m = REBOOT_TIME.matcher(rebootTime == null ? "" : rebootTime);
        if (!m.matches()) {
            Log.i(TAG, "no daily reboot: " + rebootTime);
            return;
        }
        Date next = DateUtil.nextWithHoursAndMin(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        // A single alarm, not a repeating one. It is set again only when init or a config change
        // runs setup. RTC_WAKEUP fires even while the device sleeps.
        alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTime(), rebootIntent);
        Log.i(TAG, "daily reboot at " + next + ", flavor: " + flavor);
    }
}
