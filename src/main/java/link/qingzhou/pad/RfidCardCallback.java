/*
 * Receives card reads from the Hikvision card service through its binder stub. It passes on only
 * IC card UIDs, republishing them on the default EventBus as EventRfidCodeReaded.
 */
package link.qingzhou.pad;

import android.os.RemoteException;
import android.util.Log;

import com.hikvision.dmb.SwingCardCallback;

import link.qingzhou.common.eventbus.EventRfidCodeReaded;
import link.qingzhou.common.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;

class RfidCardCallback extends SwingCardCallback.Stub {
    private static final String TAG = "PadMyApp";

    MyApp app;

    RfidCardCallback(MyApp app) {
        this.app = app;
    }

    @Override
    public void getInfo(String id) throws RemoteException {
        Log.i(TAG, "hik code: " + id);
        if (!StringUtils.isEmpty(id)) {
            // Only "carduidA" reads are passed on, with everything up to the first colon removed:
            // "carduidA:1A2B" posts "1A2B". Other reads are ignored.
            if (id.startsWith("carduidA")) {
                id = id.substring(id.indexOf(":") + 1);
                Log.i(TAG, "--->IC UID: " + id);

                EventBus.getDefault().post(new EventRfidCodeReaded(id));
            }
        }
    }
}
