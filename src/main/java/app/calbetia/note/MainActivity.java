/*
 * Registers the native recorder plugin so the web layer can call it, then starts the Capacitor
 * bridge activity.
 */
package app.calbetia.note;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RecorderPlugin.class); // must be BEFORE super.onCreate
        super.onCreate(savedInstanceState);
    }
}
