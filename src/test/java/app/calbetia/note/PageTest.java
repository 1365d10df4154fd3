package app.calbetia.note;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Starts the app as Android does, and calls the Recorder plugin the way the page does. */
abstract class PageTest {
    MainActivity activity;
    WebView webView;
    private int calls;

    @Before
    public void launch() {
        WebViewProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a call to the bridge's JavaScript interface and returns the answer that reaches the page. */
    JSONObject call(String method, String options) throws Exception {
        String id = "c" + ++calls;
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Recorder\","
                        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }
}
