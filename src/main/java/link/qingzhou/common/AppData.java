/*
 * Application base class that tracks live activities so it can close them all. onCreate subscribes
 * to EventBus, registers a broadcast receiver for the quit action, and keeps the activity list
 * current through lifecycle callbacks. A toast event from any thread is shown on the main thread.
 * A quit broadcast finishes every tracked activity, then kills the process.
 */
package link.qingzhou.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import link.qingzhou.common.eventbus.EventShowToast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 应用基类：注册到 EventBus，为 EventShowToast 显示 Toast，收到 link.qingzhou.action.QUIT 广播时退出
 */
public class AppData extends Application {
    public static final String ACTION_QUIT = "link.qingzhou.action.QUIT";

    /**
     * Holds activities that were created but not yet destroyed. It is changed only from lifecycle
     * callbacks, which run on the main thread.
     */
    private final List<Activity> activities = new ArrayList<>();

    private final BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            exit();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration requires at least one @Subscribe method on this class, here onMessageEvent.
        EventBus.getDefault().register(this);
        // From API 33 the exported or not-exported flag must be given. Exported lets other apps
        // send the quit action.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(quitReceiver, new IntentFilter(ACTION_QUIT), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(quitReceiver, new IntentFilter(ACTION_QUIT));
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * MAIN mode makes the Toast show on the UI thread even when the event is posted from a worker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventShowToast event) {
        Toast.makeText(this, event.getMsg(), Toast.LENGTH_SHORT).show();
    }

    /** 全局对象的初始化：应用 Context 交给 ContextWraper */
    public void setupGlobal() {
        ContextWraper.getInstance().setAppContext(this);
    }

    /** 当前进程名，取不到时为 null */
    public String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Either a missing ActivityManager or no process list leads to the null result below.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /** 关闭全部页面并结束进程 */
    public void exit() {
        // Iterates over a copy, so removals made by onActivityDestroyed cannot disturb the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        // System.exit follows as a second stop in case the process is still running.
        Process.killProcess(Process.myPid());
        System.exit(0);
    }
}
