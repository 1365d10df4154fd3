/*
 * Exposes the recorder to the web layer under the name Recorder. start checks microphone
 * permission (and, on Android 13+, also asks for notification permission) before launching
 * RecorderService as a foreground service. pause, resume and stop act on the static
 * RecorderService.instance, and each one answers with a status snapshot. chunks lists a session's
 * finished part files, merged joins them into full.m4a on a background thread, and remove deletes
 * them. Every id first passes through sessionDir, which confines it to one folder directly under
 * files/rec.
 */
package app.calbetia.note;

import android.Manifest;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

@CapacitorPlugin(
    name = "Recorder",
    permissions = {
        @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "notif", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class RecorderPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        // Only mic gates recording; permDone checks mic alone, so a refused notif still lets
        // recording start.
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? new String[]{ "mic", "notif" } : new String[]{ "mic" };
            // The call is kept and handed to permDone once the user answers.
            requestPermissionForAliases(perms, call, "permDone");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void permDone(PluginCall call) {
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            call.reject("마이크 권한이 필요해요", "mic-denied");
            return;
        }
        begin(call);
    }

    private void begin(PluginCall call) {
        // Only one recording at a time: a published instance blocks any new start, whatever its
        // id.
        if (RecorderService.instance != null) {
            call.reject("이미 녹음 중이에요", "busy");
            return;
        }
        if (sessionDir(call.getString("id")) == null) {
            call.reject("invalid id");
            return;
        }
        Intent i = new Intent(getContext(), RecorderService.class)
                .putExtra("id", call.getString("id"));
        // The call resolves once the service start is requested; if the first chunk then fails,
        // status simply keeps reporting active false.
        ContextCompat.startForegroundService(getContext(), i);
        call.resolve();
    }

    @PluginMethod
    public void pause(PluginCall call) {
        RecorderService s = RecorderService.instance;
        if (s != null) s.pause();
        // Without an active service this does nothing and still reports status.
        status(call);
    }

    @PluginMethod
    public void resume(PluginCall call) {
        RecorderService s = RecorderService.instance;
        if (s != null) s.resume();
        status(call);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        RecorderService s = RecorderService.instance;
        if (s != null) s.finish();
        status(call);
    }

    @PluginMethod
    public void status(PluginCall call) {
        RecorderService s = RecorderService.instance;
        JSObject r = new JSObject();
        r.put("active", s != null);
        if (s != null) {
            r.put("id", s.id);
            r.put("paused", s.paused);
            // Paused stretches are excluded: elapsed is recordedBefore plus the time since the
            // last resume.
            r.put("elapsedMs", s.elapsed());
        }
        call.resolve(r);
    }

    // 녹음 세션의 조각 파일 목록
    @PluginMethod
    public void chunks(PluginCall call) {
        String id = call.getString("id");
        File dir = sessionDir(id);
        if (dir == null) {
            call.reject("invalid id");
            return;
        }
        JSArray arr = new JSArray();
        File[] files = dir.listFiles();
        if (files != null) {
            // This sort compares names as text, so index 10 lands before 2; each entry carries
            // index so callers can reorder.
            Arrays.sort(files);
            for (File f : files) {
                // Example: 3_600000_300000.m4a gives index 3, start 600000 ms, dur 300000 ms;
                // 3.part.m4a, full.m4a and done split into one piece and are skipped.
                String base = f.getName().replace(".m4a", "");
                String[] p = base.split("_"); // index_startMs_durMs
                if (p.length != 3 || !f.getName().endsWith(".m4a")) continue;
                JSObject o = new JSObject();
                o.put("index", Integer.parseInt(p[0]));
                o.put("start", Long.parseLong(p[1]));
                o.put("dur", Long.parseLong(p[2]));
                o.put("path", f.getAbsolutePath());
                arr.put(o);
            }
        }
        JSObject r = new JSObject();
        r.put("chunks", arr);
        // done = done 표시 파일이 있거나, 이 세션이 지금 진행 중인 녹음이 아님
        RecorderService s = RecorderService.instance;
        boolean doneFlag = new File(dir, "done").exists();
        // A session counts as running only if the live service holds the same id.
        boolean running = s != null && id.equals(s.id);
        // The running session reports done from the marker, which finish writes just before
        // clearing instance; any other session reports true.
        r.put("done", running ? doneFlag : true);
        call.resolve(r);
    }

    // 파트들을 하나의 m4a(full.m4a)로 합치기 — MediaMuxer라 재인코딩 없음.
    @PluginMethod
    public void merged(PluginCall call) {
        File dir = sessionDir(call.getString("id"));
        if (dir == null) {
            call.reject("invalid id");
            return;
        }
        // An existing full.m4a is returned as is, without reading the parts again.
        File out = new File(dir, "full.m4a");
        // Muxing runs off the plugin thread, and this thread resolves or rejects the call.
        new Thread(() -> {
            try {
                if (!out.exists()) {
                    // Writing into full.tmp and renaming afterwards means full.m4a only appears
                    // after the muxer has stopped.
                    File tmp = new File(dir, "full.tmp");
                    // Only finished parts named index_start_dur.m4a match.
                    File[] parts = dir.listFiles((d, n) -> n.matches("\\d+_\\d+_\\d+\\.m4a"));
                    if (parts == null || parts.length == 0) {
                        call.reject("no chunks"); return;
                    }
                    // This sort is numeric on index, so 2 comes before 10.
                    Arrays.sort(parts, (x, y) -> Integer.parseInt(x.getName().split("_")[0])
                            - Integer.parseInt(y.getName().split("_")[0]));
                    MediaMuxer mux = new MediaMuxer(tmp.getAbsolutePath(),
                            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    int track = -1;
                    ByteBuffer buf = ByteBuffer.allocate(1 << 20);
                    MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
                    // PTS가 절대 뒤로 가지 않도록 단조 증가를 강제
                    long lastPts = -1;
                    for (File p : parts) {
                        // Names hold ms, but sample times are µs: a part starting at 300000 ms
                        // shifts its samples by 300000000 µs.
                        long start = Long.parseLong(p.getName().split("_")[1]) * 1000L;
                        MediaExtractor ex = new MediaExtractor();
                        ex.setDataSource(p.getAbsolutePath());
                        ex.selectTrack(0);
                        // The track and its format come from the first part; the muxer must start
                        // after addTrack and before any sample is written.
                        if (track < 0) { track = mux.addTrack(ex.getTrackFormat(0)); mux.start(); }
                        int n;
                        while ((n = ex.readSampleData(buf, 0)) >= 0) {
                            long pts = start + ex.getSampleTime();
                            // Example: if the last written sample was at 299990000 and this one
                            // computes to 299985000, it is written at 299990001.
                            pts = Math.max(pts, lastPts + 1);
                            lastPts = pts;
                            bi.set(0, n, pts,
                                    (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                            mux.writeSampleData(track, buf, bi);
                            ex.advance();
                        }
                        ex.release();
                    }
                    mux.stop(); mux.release();
                    tmp.renameTo(out);
                }
                JSObject r = new JSObject();
                r.put("path", out.getAbsolutePath());
                call.resolve(r);
            } catch (Exception e) {
                // Any failure while extracting or muxing rejects the call with the exception's
                // message.
                call.reject("merge failed: " + e.getMessage());
            }
        }).start();
    }

    // 세션의 조각 파일과 폴더 삭제
    @PluginMethod
    public void remove(PluginCall call) {
        File dir = sessionDir(call.getString("id"));
        if (dir == null) {
            call.reject("invalid id");
            return;
        }
        File[] files = dir.listFiles();
        // Only the files directly inside the session folder are deleted before the folder itself.
        if (files != null) for (File f : files) f.delete();
        dir.delete();
        call.resolve();
    }

    // 세션 폴더; rec 폴더 바로 안쪽이 아니면 null
    private File sessionDir(String id) {
        File base = new File(getContext().getFilesDir(), "rec");
        File dir = new File(getContext().getFilesDir(), "rec/" + id);
        try {
            // Canonical paths resolve .. and symbolic links, so the checks below see the real
            // location.
            String b = base.getCanonicalPath();
            String d = dir.getCanonicalPath();
            // Example: id ../x resolves outside rec and fails here, and an empty id resolves to
            // rec itself and fails as well.
            if (!d.startsWith(b + File.separator)) return null;
            // An id such as a/b would reach a nested folder, so any separator after the base is
            // refused.
            if (d.substring(b.length() + 1).contains(File.separator)) return null;
        } catch (IOException e) {
            return null;
        }
        return dir;
    }
}
