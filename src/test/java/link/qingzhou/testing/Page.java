package link.qingzhou.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tencent.smtt.sdk.WebView;

import link.qingzhou.pad.R;

import org.robolectric.shadows.ShadowWebView;

/** The web page of the main screen, as the WebView records it. */
public class Page {

    public static ShadowWebView of(Activity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        return shadowOf((android.webkit.WebView) webView.getView());
    }

    /** Idles the main looper until the page's last call starts with javaCallJs("type". */
    public static String awaitCall(Activity activity, String type) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = of(activity).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("javaCallJs(\"" + type + "\"")) {
                return js;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("page got no " + type + ", last: " + of(activity).getLastEvaluatedJavascript());
    }
}
