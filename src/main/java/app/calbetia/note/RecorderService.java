package app.calbetia.note;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;

/**
 * Foreground service that records the microphone in chunks. chunkStart and elapsed() count
 * recorded time only, with pauses excluded.
 */
public class RecorderService extends Service {
    static final long CHUNK_MS = 300_000; // 5분 조각
    /**
     * Set once recording has begun and cleared in finish(). The plugin reads it from other
     * threads, hence volatile.
     */
    static volatile RecorderService instance;

    String id;
    File dir;
    MediaRecorder rec;
    int index = 0;
    long recordedBefore = 0; // 마지막 일시정지까지 누적 녹음 ms
    long resumedAt = 0;       // 녹음 시작(또는 재개) 시각 elapsedRealtime
    long chunkStart = 0;      // 현재 조각의 누적 시작 ms
    boolean paused = false;
    PowerManager.WakeLock wake;
    final Handler handler = new Handler(Looper.getMainLooper());

    long elapsed() {
        // Example: recordedBefore 30000, resumed at 10000, now 70000 gives 90000. While paused,
        // only recordedBefore counts.
        long cur = (paused || resumedAt == 0) ? 0 : SystemClock.elapsedRealtime() - resumedAt;
        return recordedBefore + cur;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or a second start while a recorder exists, is ignored. START_NOT_STICKY
        // keeps the system from restarting the service after it is killed.
        if (intent == null || rec != null) return START_NOT_STICKY;
        id = intent.getStringExtra("id");
        dir = new File(getFilesDir(), "rec/" + id);
        dir.mkdirs();
        // A service started with startForegroundService must call startForeground promptly.
        startForegroundNotice();
        // 최대 6시간 상한
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "arcanote:rec");
        // Released in finish(); otherwise the timeout releases it.
        wake.acquire(6 * 60 * 60 * 1000L);
        // Set before startChunk so the first chunk starts at elapsed() 0.
        resumedAt = SystemClock.elapsedRealtime();
        startChunk();
        // A first chunk that could not start ends the service unpublished, so status stays idle.
        if (rec == null) { wake.release(); stopForeground(true); stopSelf(); return START_NOT_STICKY; }
        // Published only after the first chunk has started.
        instance = this;
        handler.postDelayed(tick, 1000);
        return START_NOT_STICKY;
    }

    void startForegroundNotice() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("rec", "녹음", NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "rec")
                : new Notification.Builder(this))
                .setContentTitle("ARCA Note 녹음 중")
                .setContentText("화면을 꺼도 계속 듣고 있어요")
                .setSmallIcon(R.drawable.ic_stat_rec)
                .setOngoing(true)
                .setContentIntent(pi)
                .setUsesChronometer(true)
                .setWhen(System.currentTimeMillis())
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(1, n);
        }
    }

    /**
     * The name has no underscores, so chunks() and merged() never list an unfinished part.
     */
    File partFile() { return new File(dir, index + ".part.m4a"); }

    void startChunk() {
        chunkStart = elapsed();
        rec = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(this) : new MediaRecorder();
        rec.setAudioSource(MediaRecorder.AudioSource.MIC);
        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        rec.setAudioChannels(1);
        rec.setAudioSamplingRate(16000);
        rec.setAudioEncodingBitRate(48000);
        rec.setOutputFile(partFile().getAbsolutePath());
        // On failure rec stays null, and the caller ends the service.
        try { rec.prepare(); rec.start(); } catch (Exception e) {
            rec.release(); rec = null;
        }
    }

    void finishChunk() {
        if (rec == null) return;
        long dur = elapsed() - chunkStart;
        boolean ok = true;
        try { if (paused) rec.resume(); rec.stop(); } catch (RuntimeException e) { ok = false; }
        rec.release(); rec = null;
        File part = partFile();
        // Parts of 500 ms or less, or whose stop failed, are deleted. index advances either way,
        // so names never repeat.
        if (ok && dur > 500) {
            part.renameTo(new File(dir, index + "_" + chunkStart + "_" + dur + ".m4a"));
        } else {
            part.delete();
        }
        index++;
    }

    final Runnable tick = new Runnable() {
        @Override public void run() {
            // Rotation is checked once a second, so a chunk can run about a second past CHUNK_MS
            // of recorded time. Paused time does not count. The plugin calls pause, resume and
            // finish from its own thread, so they and this tick hold the service's lock.
            synchronized (RecorderService.this) {
                if (rec != null && !paused && elapsed() - chunkStart >= CHUNK_MS) {
                    finishChunk();
                    startChunk();
                    // A chunk that could not start ends the recording as stop does.
                    if (rec == null) finish();
                }
                // Once finished, rec is null and the tick is not posted again.
                if (rec != null) handler.postDelayed(this, 1000);
            }
        }
    };

    synchronized void pause() {
        if (rec == null || paused) return;
        rec.pause();
        // This must run before paused is set, because once paused elapsed() drops the running
        // span.
        recordedBefore = elapsed();
        paused = true;
    }

    synchronized void resume() {
        if (rec == null || !paused) return;
        rec.resume();
        resumedAt = SystemClock.elapsedRealtime();
        paused = false;
    }

    synchronized void finish() {
        // tick is removed before the last chunk closes so it cannot rotate. The done marker
        // follows the final rename, and instance is cleared before stopSelf so onDestroy does not
        // finish twice.
        handler.removeCallbacks(tick);
        finishChunk();
        try { new File(dir, "done").createNewFile(); } catch (Exception e) {}
        if (wake != null && wake.isHeld()) wake.release();
        instance = null;
        stopForeground(true);
        stopSelf();
    }

    @Override public void onDestroy() {
        // Covers the service being destroyed without a stop call.
        if (instance == this) finish();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
