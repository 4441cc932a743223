/*
 * Base activity that loads the page URL from the detailServer setting into a WebView and links the
 * page to native code in both directions. Page calls reach handleCallJava on the main thread
 * through JsBridge. A subclass may take each call first; the rest open settings, speak text,
 * launch another app, post an entry record, answer page start-up with version and config, or drive
 * an inactivity timer. callJs sends data back on the UI thread. Subclasses must assign webView in
 * initView.
 */
package link.qingzhou.common.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.tencent.smtt.sdk.WebView;

import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.eventbus.EventRfidCodeReaded;
import link.qingzhou.common.net.HttpWorker;
import link.qingzhou.common.utils.TtsUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 全屏显示学校的 Web 页面（配置 detailServer）。与页面的通信（JJProtocol）：
 * 页面调用 window.jsBridge.callJava(type, json)；本类调用页面的 window.javaCallJs(type, json)。
 */
public abstract class WebActivity extends Activity {
    private static final String TAG = "WebActivity";
    public static final String JS_INTERFACE = "jsBridge";
    public static final String JS_FUNCTION = "javaCallJs";
    /** 页面通知无操作后，多久执行 noOperationClear */
    public static final long NO_OPERATION_DELAY_MS = 60_000;

    protected WebView webView;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held in one field so that removeCallbacks finds the same Runnable that postDelayed queued.
     */
    private final Runnable noOperationRunnable = this::noOperationClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must assign webView before the settings below touch it.
        initView();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new TencentWebChromeClient());
        webView.addJavascriptInterface(new JsBridge(), JS_INTERFACE);
        String url = DeviceConfigV2.get().getString("detailServer");
        Log.i(TAG, "load page: " + url);
        // With no URL configured, nothing is loaded, yet the bridge and the event registration are
        // still set up.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending timer keeps noOperationClear from running after the activity is
        // destroyed.
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(noOperationRunnable);
        super.onDestroy();
    }

    /** 设置布局并给 webView 赋值 */
    protected abstract void initView();

    protected abstract QzVersion getVersion();

    /** 页面无操作计时到点 */
    protected abstract void noOperationClear();

    /** 页面的调用先交给子类，返回 true 表示已处理 */
    public abstract boolean onCallJava(String type, String json);

    public abstract void openSettings(View view);

    /** 所配置页面（detailServer）的 origin，如 http://host:8080 */
    public static String pageOrigin() {
        return originOf(Uri.parse(String.valueOf(DeviceConfigV2.get().getString("detailServer"))));
    }

    /** 地址的 origin：scheme://host[:port] */
    static String originOf(Uri uri) {
        // The encoded authority keeps any port and user info exactly as written.
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    /** 调用页面的 javaCallJs(type, json) */
    public void callJs(String type, String json) {
        // Both arguments are JSON-encoded as string literals, so type checkin with json {"a":1}
        // becomes javaCallJs("checkin","{\"a\":1}"), and the page receives json as a string to
        // parse.
        String script = JS_FUNCTION + "(" + JSON.toJSONString(type) + "," + JSON.toJSONString(json) + ")";
        Log.d(TAG, "callJs: " + script);
        // evaluateJavascript has to run on the UI thread, which lets callJs be called from any
        // thread.
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    /** 页面的调用，在主线程上处理 */
    protected void handleCallJava(String type, String json) {
        Log.d(TAG, "callJava: " + type + ", " + json);
        // A true return from the subclass skips every built-in case below.
        if (onCallJava(type, json)) {
            return;
        }
        switch (type) {
            case JJProtocol.JAVACALL_OPEN_SETTINGS:
                openSettings(webView);
                break;
            case JJProtocol.JAVACALL_TTS:
                TtsUtils.get().speak(json);
                break;
            case JJProtocol.JAVACALL_JUMP_APP:
                jumpApp(JSON.parseObject(json, JJProtocol.JumpAppPar.class));
                break;
            case JJProtocol.JAVACALL_ENTRY_REPORT:
                JJProtocol.OnEntryReport report = JSON.parseObject(json, JJProtocol.OnEntryReport.class);
                // The report is parsed into OnEntryReport and serialized again, so only fields
                // that class knows are posted.
                HttpWorker.getInstance().postRecord("entry", JSON.toJSONString(report), new HttpWorker.HttpCallback());
                break;
            case JJProtocol.JAVACALL_JS_INIT_DONE:
                DeviceConfigV2 config = DeviceConfigV2.get();
                // The version is sent before the config, each as its own javaCallJs call.
                callJs("version", JSON.toJSONString(getVersion()));
                callJs(JJProtocol.JSCALL_CONFIG, JSON.toJSONString(new JJProtocol.ConfigPackage(
                        config.getDevice(), config.getSchoolInfo(), config.jsonString())));
                break;
            case JJProtocol.JSCALL_OPERATION:
                handler.removeCallbacks(noOperationRunnable);
                break;
            case JJProtocol.JSCALL_NO_OPERATION:
                handler.removeCallbacks(noOperationRunnable);
                // Each no-operation notice restarts the 60 second countdown, so only the last
                // notice counts; an operation notice cancels it.
                handler.postDelayed(noOperationRunnable, NO_OPERATION_DELAY_MS);
                break;
            default:
                Log.w(TAG, "unknown call from page: " + type);
        }
    }

    private void jumpApp(JJProtocol.JumpAppPar par) {
        try {
            Intent intent;
            // Without a class name, the package's launcher intent is used; for a package with no
            // launcher that intent is null, and the exception that follows is caught and logged.
            if (TextUtils.isEmpty(par.getClzName())) {
                intent = getPackageManager().getLaunchIntentForPackage(par.getPkgName());
            } else {
                intent = new Intent().setClassName(par.getPkgName(), par.getClzName());
            }
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.e(TAG, "jumpApp " + par.getPkgName() + ": " + e.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventRfidCodeReaded event) {
        // Card reads are only logged here.
        Log.i(TAG, "card: " + event.getCode());
    }

    /**
     * The WebView calls its methods on a background thread, so callJava hands each call to the
     * main thread.
     */
    public class JsBridge {
        @JavascriptInterface
        public void callJava(String type, String json) {
            runOnUiThread(() -> handleCallJava(type, json));
        }
    }
}
