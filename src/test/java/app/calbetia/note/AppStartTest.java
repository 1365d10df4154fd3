/*
 * Checks that launching MainActivity through PageTest registers RecorderPlugin under the name
 * Recorder on the Capacitor bridge, and that status reports no recording before anything has
 * started.
 */
package app.calbetia.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends PageTest {
    @Test
    public void bridgeStartsWithRecorderRegistered() throws Exception {
        assertSame(RecorderPlugin.class, activity.getBridge().getPlugin("Recorder").getInstance().getClass());
        assertEquals("{\"active\":false}", call("status", "{}").getJSONObject("data").toString());
    }
}
