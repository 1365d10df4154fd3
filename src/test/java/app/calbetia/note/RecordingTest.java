/*
 * Tests recording end to end through the Recorder plugin and RecorderService. It covers id checks
 * and permission handling in start, the foreground notification and wake lock, five-minute chunk
 * files, and paused time. It also covers how stop, a failing recorder and a destroyed service
 * finish a session. Chunks in the session folder are named index.part.m4a while being written and
 * index_start_duration.m4a once finished, and a done file marks the session as finished. Time
 * moves only through advance, so the durations in the names equal the advanced milliseconds
 * exactly.
 */
package app.calbetia.note;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends PageTest {
    @Test
    public void startChecksIdThenStartsServiceThenIsBusy() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A separator, a parent reference or an empty id is each rejected with "invalid id", and
        // the next assertion shows that no service was started for any of them.
        for (String id : new String[]{ "../x", "a/b", "" }) {
            assertEquals("invalid id", call("start", "{\"id\":\"" + id + "\"}").getJSONObject("error").getString("message"));
        }
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        ServiceController<RecorderService> service = record("a");
        assertEquals("a", service.getIntent().getStringExtra("id"));
        // With session a still recording, a second start fails with the error code busy instead of
        // starting another service.
        JSONObject busy = call("start", "{\"id\":\"b\"}");
        assertFalse(busy.getBoolean("success"));
        assertEquals("busy", busy.getJSONObject("error").getString("code"));
    }

    @Test
    public void startAsksForMicrophoneAndRejectsOnDenial() throws Exception {
        // No permission is granted here, so start must ask for it and its answer waits until
        // answerPermissions delivers the choice.
        String denied = post("start", "{\"id\":\"a\"}");
        // The microphone is denied while notifications are allowed, and that alone is enough to
        // reject with mic-denied.
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals("mic-denied", answer(denied).getJSONObject("error").getString("code"));

        String granted = post("start", "{\"id\":\"a\"}");
        // Grants in the application as well, so the permission state the plugin reads agrees with
        // the results delivered next.
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertTrue(answer(granted).getBoolean("success"));
        assertEquals("a", shadowOf(activity.getApplication()).getNextStartedService().getStringExtra("id"));
    }

    private static final String[] PERMS = { Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS };

    /** Answers the plugin's permission request the way Android delivers the user's choice. */
    private void answerPermissions(int... results) throws InterruptedException {
        // execute queues a task on the bridge's own thread behind the posted start call, so once
        // the latch counts down that call has run and made its request; the wait gives up after
        // five seconds.
        CountDownLatch asked = new CountDownLatch(1);
        activity.getBridge().execute(asked::countDown);
        asked.await(5, TimeUnit.SECONDS);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMS, request.requestedPermissions);
        // Delivers the result through the activity's permission-result path with the request's own
        // code and the extras the system fills in, so results pair with PERMS by position: the
        // first is the microphone and the second is notifications.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMS)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void serviceRecordsInFiveMinuteChunksInTheForeground() throws Exception {
        // The first chunk exists as 0.part.m4a as soon as the service starts, before any time
        // passes.
        RecorderService service = record("a").get();
        assertTrue(new File(session("a"), "0.part.m4a").exists());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("rec", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.ic_stat_rec, n.getSmallIcon().getResId());
        assertEquals("ic_stat_rec", activity.getResources().getResourceEntryName(R.drawable.ic_stat_rec));
        // Tapping the notification opens MainActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // After exactly 300000 ms the part is renamed with index 0, start 0 and duration 300000,
        // and chunk 1 begins at once.
        advance(300_000);
        assertTrue(new File(session("a"), "0_0_300000.m4a").exists());
        assertTrue(new File(session("a"), "1.part.m4a").exists());
    }

    @Test
    public void recorderThatCannotStartEndsTheRecording() throws Exception {
        // A folder where the part file goes makes the recorder fail, as a busy microphone does.
        assertTrue(new File(session("a"), "0.part.m4a").mkdirs());
        // Because the recorder fails on its very first start, the recording ends straight away:
        // status reports inactive, the service has stopped itself and the wake lock is released.
        RecorderService first = record("a").get();
        assertEquals("{\"active\":false}", call("status", "{}").getJSONObject("data").toString());
        assertTrue(shadowOf(first).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        record("b");
        // This time the failure comes at the five-minute switch to chunk 1; the finished chunk 0
        // keeps its final name and the session is still marked done.
        assertTrue(new File(session("b"), "1.part.m4a").mkdirs());
        advance(300_000);
        assertTrue(new File(session("b"), "0_0_300000.m4a").exists());
        assertTrue(new File(session("b"), "done").exists());
        assertEquals("{\"active\":false}", call("status", "{}").getJSONObject("data").toString());
    }

    @Test
    public void pausedTimeIsLeftOutOfElapsed() throws Exception {
        record("a");
        advance(10_000);
        // Pausing at 10000 ms reports the elapsed time up to that point.
        JSONObject paused = call("pause", "{}").getJSONObject("data");
        assertTrue(paused.getBoolean("paused"));
        assertEquals(10_000, paused.getLong("elapsedMs"));
        // The 60000 ms spent paused are not counted, so status still reports 10000.
        advance(60_000);
        assertEquals(10_000, call("status", "{}").getJSONObject("data").getLong("elapsedMs"));
        assertFalse(call("resume", "{}").getJSONObject("data").getBoolean("paused"));
        advance(5_000);
        JSONObject status = call("status", "{}").getJSONObject("data");
        // 10000 ms before the pause plus 5000 ms after the resume gives 15000; the keys come in
        // the order active, id, paused, elapsedMs.
        assertEquals("{\"active\":true,\"id\":\"a\",\"paused\":false,\"elapsedMs\":15000}", status.toString());
    }

    @Test
    public void stopNamesLastChunkAndDropsShortOnes() throws Exception {
        ServiceController<RecorderService> service = record("a");
        advance(2_000);
        // stop answers with the inactive status right away, and the asserts below show the last
        // chunk was already named by then.
        assertEquals("{\"active\":false}", call("stop", "{}").getJSONObject("data").toString());
        // The unfinished chunk is named with its real length of 2000 ms, not the five-minute
        // length.
        assertTrue(new File(session("a"), "0_0_2000.m4a").exists());
        assertTrue(new File(session("a"), "done").exists());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        record("b");
        advance(500);
        call("stop", "{}");
        // A chunk of 500 ms is deleted rather than named, leaving only done, while the 2000 ms
        // chunk above was kept, so the cutoff lies above 500 ms and at or below 2000 ms.
        assertArrayEquals(new String[]{ "done" }, session("b").list());
    }

    @Test
    public void destroyedServiceFinishesLikeStop() throws Exception {
        ServiceController<RecorderService> service = record("a");
        advance(3_000);
        // The service is destroyed without any stop call, yet the session is finished exactly as
        // stop finishes it, naming chunk 0 with its 3000 ms.
        service.destroy();
        assertTrue(new File(session("a"), "0_0_3000.m4a").exists());
        assertTrue(new File(session("a"), "done").exists());
        assertEquals("{\"active\":false}", call("status", "{}").getJSONObject("data").toString());
    }
}
