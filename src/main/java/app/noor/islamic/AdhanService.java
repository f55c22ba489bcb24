/*
 * Foreground service that plays the adhan audio. A normal start creates a silent high-importance
 * channel and posts an ongoing alarm notification. That notification carries a full-screen intent
 * to AdhanActivity and a stop action. The service then enters the foreground, holds a wake lock of
 * up to 10 minutes, tries to open the activity, starts playback, and schedules an automatic stop
 * after 8 minutes. A start carrying ACTION_STOP, from the activity, the bridge or the
 * notification, releases the player and stops the service. Completion, error or the timeout also
 * end it.
 */
package app.noor.islamic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;

import org.json.JSONObject;

/**
 * خدمة أمامية تشغّل صوت الأذان – تعمل حتى مع إقفال الشاشة/التطبيق (startForegroundService).
 * تعرض إشعاراً ثابتاً (مطلوب في الأندرويد للخدمة الأمامية) + شاشة كاملة تحوي زر الإيقاف.
 */
public class AdhanService extends Service {
    static final String ACTION_STOP = "app.noor.islamic.STOP_ADHAN";
    static final String CHANNEL = "noor_adhan";
    // مرجع ثابت للمشغّل الحالي
    static MediaPlayer player;
    /**
     * Posts the 8-minute automatic stop. onDestroy clears it so it cannot run after the service is
     * gone.
     */
    private final Handler h = new Handler();
    private PowerManager.WakeLock wl;

    @Override public IBinder onBind(Intent i) { return null; }

    /** إيقاف الصوت وتحرير المشغّل — تستدعيه الخدمة عند الإيقاف أو قبل بدء أذان جديد */
    public static void stopPlaying() {
        // stop and release are in separate try blocks so release still runs if stop throws, for
        // example when the player never started.
        try { if (player != null) player.stop(); } catch (Exception ignored) {}
        try { if (player != null) player.release(); } catch (Exception ignored) {}
        player = null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from restarting the service after an explicit stop.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopPlaying();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent, as delivered on a sticky restart, gives "". A missing extra gives null.
        // AdhanActivity shows no prayer name for either.
        String prayer = intent != null ? intent.getStringExtra(AdhanScheduler.EXTRA_PRAYER) : "";

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "الأذان",
                NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(null, null); // الصوت يدار بالـMediaPlayer؛ القناة صامتة
            ch.setBypassDnd(true);
            nm.createNotificationChannel(ch);
        }

        Intent ui = new Intent(this, AdhanActivity.class);
        ui.putExtra("prayer", prayer);
        ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 1 and 2 keep the full-screen and stop PendingIntents separate so neither
        // replaces the other.
        PendingIntent full = PendingIntent.getActivity(this, 1, ui,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stop = new Intent(this, AdhanService.class);
        stop.setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(this, 2, stop,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle("حان الآن وقت الصلاة")
         .setContentText("اضغط للإيقاف")
         .setCategory(Notification.CATEGORY_ALARM)
         .setOngoing(true)
         .setFullScreenIntent(full, true)
         .setContentIntent(full)
         .addAction(new Notification.Action.Builder(null, "إيقاف الأذان", stopPi).build());
        Notification noti = b.build();
        // API 29+ declares the media-playback foreground type. Id 11 is the notification that
        // stays posted while the service runs.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(11, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(11, noti);
        }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "noor:adhan");
        // The 10-minute timeout is longer than the 8-minute playback cap, so the lock is released
        // in onDestroy or by timeout at the latest.
        wl.acquire(10 * 60_000L);

        try { startActivity(ui); } catch (Exception ignored) {} // قد يمنعها النظام؛ الإشعار يكفي

        // playAudio may stop the service itself when no audio source can be set.
        playAudio(prayer);

        // حدّ أقصى 8 دقائق ثم إيقاف تلقائي
        h.postDelayed(new Runnable() {
            @Override public void run() { stopPlaying(); stopForeground(true); stopSelf(); }
        }, 480_000L);
        // If the system kills and restarts the service, the null intent goes through the playback
        // path above with an empty prayer.
        return START_STICKY;
    }

    private void playAudio(String prayer) {
        stopPlaying(); // أذان جديد ينهي أي مشغّل ماشي قبل بدء هذا
        AdhanStore st = new AdhanStore(this);
        String id = st.muezzin();
        player = new MediaPlayer();
        boolean ok = false;
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // 1) المؤذن المحمّل محلياً
            File local = st.localFile(id);
            // Sources are tried in order. First comes a downloaded file over 10,000 bytes, then
            // the bundled asset, then streaming from the muezzin's URL, and finally the bundled
            // e01.
            if (local.exists() && local.length() > 10_000) {
                player.setDataSource(local.getAbsolutePath()); ok = true;
            } else {
                // 2) المؤذن المضمّن (www/adhan) — يعمل دون إنترنت كاحتياطي
                try {
                    // A missing asset makes openFd throw, which moves to the streaming fallback.
                    AssetFileDescriptor afd = getAssets().openFd("www/adhan/" + id + ".mp3");
                    // The asset lives inside the package file, so the offset and length pick out
                    // its bytes from the shared descriptor.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close(); ok = true;
                } catch (Exception none) {
                    // 3) الاحتياطي الأخير: بث المؤذن من الرابط مباشرةً
                    JSONObject m = st.muezzinById(id);
                    // An id with no muezzin entry leaves ok false, which leads to the e01
                    // fallback.
                    if (m != null) { player.setDataSource(this, Uri.parse(m.optString("u"))); ok = true; }
                }
            }
            // 4) لو المختار غير متاح مطلقاً، نرجع للمؤذن المضمّن e01 بدل الصمت
            if (!ok && !"e01".equals(id)) {
                try {
                    AssetFileDescriptor afd = getAssets().openFd("www/adhan/e01.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close(); ok = true;
                } catch (Exception ignored) {}
            }
            if (!ok) { stopForeground(true); stopSelf(); return; } // لا مؤذن إطلاقاً: إيقاف الخدمة
            // Completion and error both tear everything down, so the service lives only as long as
            // playback, or until the 8-minute cap.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) { stopPlaying(); stopForeground(true); stopSelf(); }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so the completion listener is not
                    // also invoked.
                    stopPlaying(); stopForeground(true); stopSelf(); return true;
                }
            });
            // Keeps the CPU awake during playback, independent of the service's own timed wake
            // lock.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // تهيئة غير متزامنة تصلح للملف المحلي والمضمّن والرابط
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Playback begins only once asynchronous preparation finishes, which covers local,
                // bundled and streamed sources.
                @Override public void onPrepared(MediaPlayer mp) { mp.start(); }
            });
        } catch (Exception e) { stopPlaying(); stopForeground(true); stopSelf(); }
    }

    @Override public void onDestroy() {
        h.removeCallbacksAndMessages(null);
        stopPlaying();
        // The isHeld check avoids releasing a lock whose 10-minute timeout has already expired.
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
