/*
 * Starts PadActivity whenever this receiver gets a broadcast; the action is logged but not
 * checked.
 */
package link.qingzhou.pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 开机广播：启动主界面
 */
public class BootCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "BootCompleteReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: " + intent.getAction());
        Intent start = new Intent(context, PadActivity.class);
        // A receiver's context is not an activity, so the new task flag is needed to start one
        // from it.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(start);
    }
}
