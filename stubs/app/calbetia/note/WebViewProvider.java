package app.calbetia.note;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView provider, which Robolectric does not have: the installed
 * WebView package whose version Capacitor's Bridge checks at start, and the
 * ServiceWorkerController that the Bridge hands its service worker client to.
 */
public final class WebViewProvider {
    private WebViewProvider() {}

    /** Installs a WebView package; Robolectric clears it after each test. */
    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
            private ServiceWorkerClient client;

            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Null here, whereas Android's controller returns a real settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
                // The client is only stored and never called, unlike Android, which sends service
                // worker requests to it.
                this.client = client;
            }
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return INSTANCE;
        }
    }
}
