/*
 * Base for the Robolectric tests: each test gets a freshly launched MainActivity and its bridge's
 * WebView, then drives the Recorder plugin by posting JSON messages to the WebView's androidBridge
 * interface as the page script does. post and answer are separate so a test can act between
 * sending a call and reading its result, such as answering a permission request; call joins the
 * two. record sends start and then runs RecorderService by hand from the intent the plugin
 * started, because Robolectric only notes started services. advance moves the main looper's clock
 * so that work scheduled there runs.
 */
package app.calbetia.note;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;

/** Starts the app as Android does, and calls the Recorder plugin the way the page does. */
abstract class PageTest {
    MainActivity activity;
    WebView webView;
    private int calls;

    @Before
    public void launch() {
        // Must come before building the activity, since the bridge checks the installed WebView
        // package while it starts.
        WebViewProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @After
    public void forgetRecording() {
        // The service keeps its instance in a static field that outlives the test; clearing it
        // keeps one test's recording from showing up in the next.
        RecorderService.instance = null;
    }

    /** Posts a call to the bridge's JavaScript interface, as the page does; returns its callback id. */
    String post(String method, String options) {
        // Ids run c1, c2 and so on within a test, so each answer can be told apart by its
        // callbackId.
        String id = "c" + ++calls;
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Recorder\","
                        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The answer that reaches the page for a posted call. */
    JSONObject answer(String id) throws Exception {
        // Polls up to 500 times, 10 ms apart, about five seconds in all, running the main looper
        // each time so answers posted there reach the WebView.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The answer arrives as a JavaScript call whose argument is the result JSON; the
                // text between the first '(' and the last ')' is that JSON.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + id);
    }

    JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    /** Recorder.start with the microphone granted, then the service run from the intent it sent. */
    ServiceController<RecorderService> record(String id) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("start", "{\"id\":\"" + id + "\"}");
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // Starts the service with flags 0 and start id 1, as the system would for a first start.
        return Robolectric.buildService(RecorderService.class, intent).create().startCommand(0, 1);
    }

    void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    File session(String id) {
        return new File(activity.getFilesDir(), "rec/" + id);
    }
}
