/*
 * Calls each AdhanBridge method the way the page does, on the bridge that a freshly set-up
 * MainActivity registered. Results are read back through Robolectric shadows: scheduled alarms,
 * started activities and services, sensor listeners, files under the app's files directory, and
 * the last JavaScript the WebView evaluated. Downloads are served by a local HTTP server on a free
 * port, and its request count shows whether the bridge went to the network.
 */
package app.noor.islamic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Every AdhanBridge call as the page makes it, on a MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private ActivityController<MainActivity> main;
    private WebView web;

    /**
     * Each call builds a new activity and replaces main and web, so event() and main.pause() act
     * on the latest one.
     */
    private AdhanBridge open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        web = (WebView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        return (AdhanBridge) shadowOf(web).getJavascriptInterface("Adhan");
    }

    private long alarmAt() {
        // Reads only the first scheduled alarm; each test expects a single one at a time.
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().get(0).triggerAtTime;
    }

    static void write(File f, int bytes) throws Exception {
        // Creates parent folders such as files/adhan and files/quran, then writes zero-valued
        // bytes of the given length, because only the size is checked by the code under test.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[bytes]); }
    }

    @Test public void stateAfterSaveAndInvalidJsonChangesNothing() throws Exception {
        AdhanBridge b = open();
        // With four prayers switched off, isha is the only one enabled, so the alarm recorded next
        // is isha's.
        b.saveAdhan("{\"fajr\":false,\"dhuhr\":false,\"asr\":false,\"maghrib\":false,\"lat\":30.04,\"lng\":31.24,\"method\":\"EGYPTIAN\"}");
        long isha = alarmAt();
        write(new AdhanStore(ctx).localFile("e02"), 20_000);
        write(new File(ctx.getFilesDir(), "quran/018.mp3"), 20_000);
        write(new File(ctx.getFilesDir(), "quran/019.mp3"), 100);
        String state = b.getState();
        // Malformed JSON must leave both the reported state and the scheduled alarm exactly as
        // they were.
        b.saveAdhan("{broken");
        assertEquals(state, b.getState());
        assertEquals(isha, alarmAt());

        JSONObject s = new JSONObject(state);
        assertFalse(s.getBoolean("fajr"));
        assertTrue(s.getBoolean("isha"));
        assertEquals("EGYPTIAN", s.getString("method"));
        assertEquals("e01", s.getString("muezzin"));
        // e02 passes the 10,000-byte rule. Surah 019.mp3 at 100 bytes is left out, and 018.mp3 is
        // reported as the number 18.
        assertEquals("[\"e02\"]", s.getJSONArray("downloaded").toString());
        assertEquals("[18]", s.getJSONArray("downloadedSurahs").toString());
        // Only the presence of these two flags is checked, not their values.
        assertTrue(s.has("notif") && s.has("batteryOk"));
    }

    /** Runs a bridge call and waits for the event that it evaluates in the WebView. */
    private String event(Runnable call) throws Exception {
        // Evaluating an empty script resets the last evaluated text, so the loop below can tell
        // when the call has evaluated a new one.
        web.evaluateJavascript("", null);
        call.run();
        // Polls up to 500 times at 20 ms, about ten seconds, idling the main looper so that posted
        // work runs. If nothing arrives, the empty string is returned and the caller's assertion
        // fails.
        for (int i = 0; i < 500 && "".equals(shadowOf(web).getLastEvaluatedJavascript()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test public void downloadsFromServer() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back into url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths under /missing get status 500 with no body (length -1); every other path gets
        // 20,000 bytes. Every request is counted.
        server.createContext("/", x -> {
            requests.incrementAndGet();
            boolean ok = !x.getRequestURI().getPath().startsWith("/missing");
            x.sendResponseHeaders(ok ? 200 : 500, ok ? 20_000 : -1);
            if (ok) x.getResponseBody().write(new byte[20_000]);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            AdhanBridge b = open();
            b.saveAdhan("{\"muezzins\":[{\"id\":\"e02\",\"n\":\"a\",\"u\":\"" + url + "e02.mp3\"},"
                + "{\"id\":\"e03\",\"n\":\"b\",\"u\":\"" + url + "missing.mp3\"}]}");
            assertEquals("noorEvent({type:'muezzinReady',id:'e02'})", event(() -> b.downloadMuezzin("e02")));
            assertEquals(20_000, new AdhanStore(ctx).localFile("e02").length());
            // A second download of a file that is already present still answers ready, and the
            // count of 1 shows that no second request was made.
            assertEquals("noorEvent({type:'muezzinReady',id:'e02'})", event(() -> b.downloadMuezzin("e02")));
            assertEquals(1, requests.get());
            // e09 has no catalogue entry and is reported as failed.
            assertEquals("noorEvent({type:'muezzinFail',id:'e09'})", event(() -> b.downloadMuezzin("e09")));
            assertEquals("noorEvent({type:'muezzinFail',id:'e03'})", event(() -> b.downloadMuezzin("e03")));
            // A failed download leaves no file behind.
            assertFalse(new AdhanStore(ctx).localFile("e03").exists());

            // surahPath returns an empty string until the surah file exists, then its absolute
            // path.
            assertEquals("", b.surahPath(36));
            assertEquals("noorEvent({type:'surahReady',s:36})", event(() -> b.downloadSurah(36, url + "036.mp3")));
            assertEquals(new File(ctx.getFilesDir(), "quran/036.mp3").getAbsolutePath(), b.surahPath(36));
            // The failure event carries the surah number as s, here 67.
            assertEquals("noorEvent({type:'surahFail',s:67})", event(() -> b.downloadSurah(67, url + "missing/067.mp3")));
            assertEquals("", b.surahPath(67));
        } finally { server.stop(0); }
    }

    @Test public void headingFromRotationSensorOrNone() throws Exception {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager ssm = shadowOf(sm);
        Sensor rv = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        ssm.addSensor(rv);
        AdhanBridge b = open();
        // turned 90 degrees clockwise about the vertical axis: facing east
        ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rv)
            .setValues(new float[] {0, 0, -0.70710677f, 0.70710677f}).setAccuracy(3).build());
        // The quaternion (x, y, z, w) = (0, 0, -sin 45°, cos 45°) is a 90° turn about the vertical
        // axis, which is read back as heading 90 with accuracy 3.
        JSONObject h = new JSONObject(b.getHeading());
        assertTrue(h.getBoolean("hasSensor") && h.getBoolean("available"));
        assertEquals(90, h.getDouble("heading"), 0.01);
        assertEquals(3, h.getInt("acc"));
        // Pausing the activity must unregister the listener.
        main.pause();
        assertTrue(ssm.getListeners().isEmpty());

        ssm.removeSensor(rv);
        // Once the sensor is removed, a new activity's start finds none and reports hasSensor
        // false.
        assertFalse(new JSONObject(open().getHeading()).getBoolean("hasSensor"));
    }

    @Test public void shareStopAndSettingsScreens() {
        AdhanBridge b = open();
        // Sharing starts a chooser that wraps a send intent, and puts a second intent aimed at one
        // package first among the initial intents, both with the same text.
        b.shareText("نور");
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("نور", send.getStringExtra(Intent.EXTRA_TEXT));
        Intent wa = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals("نور", wa.getStringExtra(Intent.EXTRA_TEXT));

        // stopAdhan reaches the service as a start request carrying ACTION_STOP.
        b.stopAdhan();
        Intent stop = app.getNextStartedService();
        assertEquals(AdhanService.class.getName(), stop.getComponent().getClassName());
        assertEquals(AdhanService.ACTION_STOP, stop.getAction());

        b.openBatterySettings();
        Intent i = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        // The battery and app-details screens get the package as a package: URI, while the
        // notification screen gets it as an extra.
        assertEquals("package:app.noor.islamic", i.getDataString());
        b.openNotifSettings();
        i = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("app.noor.islamic", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        b.openAppSettings();
        i = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:app.noor.islamic", i.getDataString());
    }

    @Test public void pageCallsTheBridgeAndHasTheSections() throws Exception {
        // Reads the whole asset as one token, because the \A delimiter matches only at the start
        // of the input.
        String page = new Scanner(ctx.getAssets().open("www/index.html"), "UTF-8").useDelimiter("\\A").next();
        // Each string must appear in the page text. A renamed bridge call, event handler or
        // section id fails here with that string as the message.
        for (String s : new String[] {"Adhan.getState()", "Adhan.saveAdhan(", "Adhan.downloadMuezzin(",
                "Adhan.downloadSurah(", "Adhan.surahPath(", "Adhan.getHeading()", "Adhan.shareText(",
                "Adhan.stopAdhan()", "Adhan.openBatterySettings()", "Adhan.openNotifSettings()",
                "Adhan.openAppSettings()", "function noorEvent(", "id=\"s-adhkar\"", "id=\"s-ramadan\""})
            assertTrue(s, page.contains(s));
    }
}
