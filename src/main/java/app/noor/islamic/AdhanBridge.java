/*
 * Gives the page inside a WebView a set of JavascriptInterface methods. These read settings and
 * device state, read compass data, save adhan settings and reschedule alarms, download muezzin and
 * surah audio, and open system settings or the share sheet. Downloads run on their own threads and
 * report back by evaluating noorEvent(...) calls on the WebView's thread. Each call builds a fresh
 * AdhanStore from the application context. A muezzin file or surah file counts as present only
 * when it exceeds 10,000 bytes.
 */
package app.noor.islamic;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * واجهة الأذان بين الصفحة وJava (JavascriptInterface).
 */
public class AdhanBridge {
    private final Activity act;
    private final WebView wv;

    public AdhanBridge(Activity act, WebView wv) { this.act = act; this.wv = wv; }

    /** بثّ حدث للصفحة (تحميل مؤذن). */
    private void emit(final String js) {
        // Bridge methods and download threads run off the UI thread, and evaluateJavascript must
        // run on the WebView's thread, so the script is posted to it.
        wv.post(new Runnable() { @Override public void run() { wv.evaluateJavascript(js, null); } });
    }

    @JavascriptInterface
    public String getState() {
        // Starts from the store's own JSON. It then adds the downloaded muezzin ids, whether
        // notifications are enabled, whether the app is exempt from battery optimization, and
        // which surah numbers are stored.
        Context ac = act.getApplicationContext();
        AdhanStore st = new AdhanStore(ac);
        JSONObject o = st.toJson();
        try {
            JSONArray dl = new JSONArray();
            for (String id : st.downloadedIds()) dl.put(id);
            o.put("downloaded", dl);
            NotificationManager nm = (NotificationManager) ac.getSystemService(Context.NOTIFICATION_SERVICE);
            o.put("notif", nm.areNotificationsEnabled());
            PowerManager pm = (PowerManager) ac.getSystemService(Context.POWER_SERVICE);
            o.put("batteryOk", pm.isIgnoringBatteryOptimizations(ac.getPackageName()));
            // أرقام السور المحمّلة من أسماء الملفات (001.mp3 ...)
            JSONArray ds = new JSONArray();
            File quranDir = new File(ac.getFilesDir(), "quran");
            File[] files = quranDir.listFiles();
            if (files != null) for (File f : files) {
                String fileName = f.getName();
                // Files of 10,000 bytes or less are skipped, matching surahPath. For example,
                // "007.mp3" has its last four characters removed to give "007", which parses to 7.
                // Non-numeric names are dropped by the inner catch.
                if (fileName.endsWith(".mp3") && f.length() > 10000) {
                    try { ds.put(Integer.parseInt(fileName.substring(0, fileName.length()-4))); } catch (Exception ig) {}
                }
            }
            o.put("downloadedSurahs", ds);
        } catch (Exception ignored) {}
        return o.toString();
    }

    /** حالة البوصلة للصفحة: وجود الحسّاس، جاهزية البيانات، الاتجاه والدقة. */
    @JavascriptInterface
    public String getHeading() {
        try {
            JSONObject h = new JSONObject();
            h.put("hasSensor", CompassManager.hasCompassSensor());
            h.put("available", CompassManager.isDataReady());
            h.put("heading", CompassManager.getHeading());
            h.put("acc", CompassManager.getAccuracy());
            return h.toString();
        } catch (Throwable t) {
            // A failure in any compass call reports no sensor. In that case heading and acc are
            // omitted.
            return "{\"hasSensor\":false,\"available\":false}";
        }
    }

    @JavascriptInterface
    public void saveAdhan(String json) {
        try {
            // The settings are saved before rescheduling so the scheduler reads the new values.
            // Malformed JSON throws before both steps, and the error is silently ignored.
            new AdhanStore(act.getApplicationContext()).save(new JSONObject(json));
            AdhanScheduler.scheduleNext(act.getApplicationContext());
        } catch (Exception ignored) {}
    }

    /** تحميل مؤذن في الخلفية + بثّ النتيجة للصفحة. */
    @JavascriptInterface
    public void downloadMuezzin(final String id) {
        // Network I/O runs on a new thread. The page learns the outcome only through a
        // muezzinReady or muezzinFail event.
        new Thread(new Runnable() { @Override public void run() {
            Context ac = act.getApplicationContext();
            AdhanStore st = new AdhanStore(ac);
            File dst = st.localFile(id);
            // A local file over 10,000 bytes counts as complete and is reported ready without any
            // network access.
            if (dst.exists() && dst.length() > 10_000) { emit("noorEvent({type:'muezzinReady',id:'" + id + "'})"); return; }
            try {
                JSONObject m = st.muezzinById(id);
                // An id unknown to the store cannot be downloaded, so it is reported as a failure.
                if (m == null) { emit("noorEvent({type:'muezzinFail',id:'" + id + "'})"); return; }
                File dir = dst.getParentFile();
                if (!dir.exists()) dir.mkdirs();
                // Data is written to id.tmp and then renamed, so the final name that the size
                // checks and player look for does not appear while the download is still in
                // progress.
                File tmp = new File(dir, id + ".tmp");
                HttpURLConnection c = (HttpURLConnection) new URL(m.optString("u")).openConnection();
                c.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Connect timeout is 15 s and each read may block up to 60 s.
                c.setConnectTimeout(15000); c.setReadTimeout(60000);
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[16384]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                tmp.renameTo(dst);
                emit("noorEvent({type:'muezzinReady',id:'" + id + "'})");
            } catch (Exception e) {
                emit("noorEvent({type:'muezzinFail',id:'" + id + "'})");
            }
        }}).start();
    }

    /** مسار سورة مخزنة (مُحمَّلة) – "" إن لم تُحمَّل. */
    @JavascriptInterface
    public String surahPath(int s) {
        try {
            File dir = new File(act.getFilesDir(), "quran");
            // "%03d" zero-pads the number, so 7 becomes "007.mp3" and 114 becomes "114.mp3". A
            // missing file, or one of 10,000 bytes or less, returns "".
            File f = new File(dir, String.format("%03d.mp3", s));
            return (f.exists() && f.length() > 10_000) ? f.getAbsolutePath() : "";
        } catch (Exception e) { return ""; }
    }

    /** تحميل سورة في الخلفية مثل المؤذن (guard + .tmp + بثّ النتيجة). */
    @JavascriptInterface
    public void downloadSurah(final int s, final String url) {
        // Follows the same pattern as downloadMuezzin, but the page supplies the URL and the read
        // timeout is 120 s. The quran directory is created before the completeness check.
        new Thread(new Runnable() { @Override public void run() {
            try {
                File dir = new File(act.getFilesDir(), "quran");
                if (!dir.exists()) dir.mkdirs();
                File dst = new File(dir, String.format("%03d.mp3", s));
                if (dst.exists() && dst.length() > 10_000) { emit("noorEvent({type:'surahReady',s:" + s + "})"); return; }
                // A temporary name such as "007.tmp" keeps partial data out of the name that
                // surahPath and getState check.
                File tmp = new File(dir, String.format("%03d.tmp", s));
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestProperty("User-Agent", "Mozilla/5.0");
                c.setConnectTimeout(15000); c.setReadTimeout(120000);
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[16384]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                tmp.renameTo(dst);
                emit("noorEvent({type:'surahReady',s:" + s + "})");
            } catch (Exception e) {
                emit("noorEvent({type:'surahFail',s:" + s + "})");
            }
        }}).start();
    }

    /** مشاركة نص عبر قائمة المشاركة. */
    @JavascriptInterface
    public void shareText(String text) {
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            Intent chooser = Intent.createChooser(send, "مشاركة تطبيق نور");
            // اقتراح واتساب في أعلى قائمة المشاركة
            try {
                // A second SEND intent pinned to one package is passed as an initial intent, which
                // places it at the top of the chooser. If this fails, the plain chooser is still
                // shown.
                Intent wa = new Intent(Intent.ACTION_SEND);
                wa.setType("text/plain");
                wa.putExtra(Intent.EXTRA_TEXT, text);
                wa.setPackage("com.whatsapp");
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ wa });
            } catch (Exception ig) { /* اختياري فقط */ }
            // NEW_TASK lets the chooser start even if the Activity context is not in the
            // foreground.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(chooser);
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void stopAdhan() {
        // Sends the same ACTION_STOP as the full-screen button and the notification action, so all
        // three stop paths behave identically.
        Intent s = new Intent(act.getApplicationContext(), AdhanService.class);
        s.setAction(AdhanService.ACTION_STOP);
        act.startService(s);
    }

    @JavascriptInterface
    public void openBatterySettings() {
        try {
            // Opens the per-app exemption dialog for this package. If startActivity throws, for
            // example because no activity handles it, the general battery optimization list opens
            // instead.
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + act.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        } catch (Exception e) {
            Intent i = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        }
    }

    @JavascriptInterface
    public void openNotifSettings() {
        Intent i = new Intent();
        // API 26+ opens this app's notification settings through the package extra. Older releases
        // open the app details page.
        if (Build.VERSION.SDK_INT >= 26) {
            i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            i.putExtra("android.provider.extra.APP_PACKAGE", act.getPackageName());
        } else {
            i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            i.setData(Uri.parse("package:" + act.getPackageName()));
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(i);
    }

    @JavascriptInterface
    public void openAppSettings() {
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + act.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(i);
    }
}
