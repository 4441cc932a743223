/*
 * Keeps a running text log with the newest entry first and a timestamp before each entry. Every
 * post passes the whole accumulated text to the listener, if one is set.
 */
package com.evvavo.sample;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceLoger {

    LogChangedListner callback;
    StringBuilder logBuilder = new StringBuilder();
    String mLog;

    public void postLog(String log) {
        // Inserting at position 0 puts the latest line at the top of the text the listener
        // receives.
        logBuilder.insert(0, currentTime() + "    " + log + "\n");
        if (callback != null) {
            callback.logChanged(logBuilder.toString());
        }
    }

    public void setListner(LogChangedListner callback) {
        this.callback = callback;
    }

    private String currentTime() {
        Date currentTime = new Date();
        // A new formatter on each call gives text such as "yyyy-MM-dd HH:mm:ss" in the device's
        // default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(currentTime);
    }

    public interface LogChangedListner {
        void logChanged(String log);
    }
}
