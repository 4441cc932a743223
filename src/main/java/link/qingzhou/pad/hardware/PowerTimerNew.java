/*
 * Holds one lazily created instance that, once init registers it on the default EventBus, answers
 * each configuration-change event by calling DeviceInfoUtil.setPowerTime on an EventBus background
 * thread; the handler path defers that same call so a burst of requests collapses into one run.
 */
package link.qingzhou.pad.hardware;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import link.qingzhou.common.eventbus.EventConfigChanged;
import link.qingzhou.common.utils.DeviceInfoUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PowerTimerNew {

    Context context;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of whichever thread
     * first calls get(), and that thread must have one.
     */
    Handler handler = new Handler();

    private static final String TAG = "PowerTimer";
    private static PowerTimerNew powerTimer;

    Runnable setupTimerRun = this::setupTimer;

    public static PowerTimerNew get() {
        if (powerTimer == null) {
            powerTimer = new PowerTimerNew();
        }
        return powerTimer;
    }

    public void init(Context context) {
        Log.d(TAG, "init");
        EventBus.getDefault().register(this);
        this.context = context;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventConfigChanged event) {
        Log.i(TAG, "EventConfigChanged: " + event);
        setupTimer();
    }

    public void setupTimer() {
        Log.d(TAG, "延迟1分钟设置开关机时间");
        DeviceInfoUtil.setPowerTime();
    }

    private void setupTimerDelay() {
        Log.d(TAG, "延迟1分钟设置开关机时间");
        handler.removeCallbacks(setupTimerRun);
        handler.postDelayed(setupTimerRun, 10_000);
    }
}
