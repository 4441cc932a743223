/*
 * Receives card-swipe strings through the SwingCardCallback binder stub, pulls the UID out of
 * strings starting with "carduidA", and posts it on the default EventBus as an EventRfidCodeReaded
 * for subscribers.
 */
package link.qingzhou.pad;

import android.os.RemoteException;
import android.util.Log;

import com.hikvision.dmb.SwingCardCallback;

import link.qingzhou.common.eventbus.EventRfidCodeReaded;
import link.qingzhou.common.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;

class RfidCallback extends SwingCardCallback.Stub {
    private static final String TAG = "PadMyApp";

    final MyApp outer;
    RfidCallback(MyApp myApp) {
        super();
        this.outer = myApp;
    }

    @Override
    public void getInfo(String str) throws RemoteException {
        Log.i(TAG, "hik code: " + str);

        if (!StringUtils.isEmpty(str)) {
            // Strings that are empty or carry any other prefix are only logged, and no event is
            // posted.
            if (str.startsWith("carduidA")) {
                // the UID follows the first ':'
                int pos = str.indexOf(":");
                // If the string has no ':', indexOf returns -1, so substring(0) posts the whole
                // string as the UID.
                String uid = str.substring(pos + 1);
                Log.i(TAG, "--->IC UID: " + uid);
                EventBus.getDefault().post(new EventRfidCodeReaded(uid));
            }
        }
    }
}
