/*
 * Process-wide holder for the application context.
 */
package link.qingzhou.common;

import android.content.Context;

/**
 * 保存应用 Context，供没有 Context 的工作类（人脸引擎工厂等）取用
 */
public class ContextWraper {
    private static ContextWraper instance;

    private Context appContext;

    public static synchronized ContextWraper getInstance() {
        if (instance == null) {
            instance = new ContextWraper();
        }
        return instance;
    }

    public void setAppContext(Context context) {
        // Falls back to the given context when it has no application context. Until this runs,
        // getAppContext returns null.
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getAppContext() {
        return appContext;
    }
}
