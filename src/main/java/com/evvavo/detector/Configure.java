/*
 * Keeps integer settings in a private SharedPreferences file named by SP_NAME, reached through a
 * single shared instance. init must run before set or getInt, because both use the preferences
 * object it opens.
 */
package com.evvavo.detector;

import android.content.Context;
import android.content.SharedPreferences;

public class Configure {

    private static Configure mInstance;

    public static Configure getInstance() {
        if (mInstance == null) {
            mInstance = new Configure();
        }
        return mInstance;
    }

    Context context;
    SharedPreferences spf;
    public static final String SP_NAME = "local";

    public void init(Context context) {
        this.context = context;
        spf = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static final String SCHOOL_ID = "school_id";
    public static final String SCHOOL_NAME = "school_name";


    public static final String LOCATION_ID = "location_id";
    public static final String LOCATION_DES = "location_des";

    public void set(String key, int val) {
        // commit writes synchronously and blocks until the value is stored.
        spf.edit().putInt(key, val).commit();
    }

    public int getInt(String key) {
        // A key that was never set reads as -1.
        return spf.getInt(key, -1);
    }
}
