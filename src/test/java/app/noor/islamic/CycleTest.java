/*
 * Runs the alarm cycle end to end through the real classes. Settings are saved through AdhanStore
 * and alarms are placed by AdhanScheduler. AdhanReceiver decides whether a fired alarm starts
 * AdhanService or posts a reminder, the service plays audio in the foreground, and AdhanActivity
 * offers a stop button. Playback is simulated: every source reports a fixed duration, and asset
 * descriptors are identified by their offset, so the bundled file can be compared as a DataSource.
 * Alarm times are checked against PrayerTimes for the same day and settings rather than against
 * fixed clock values, so the tests hold whatever day they run.
 */
package app.noor.islamic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The alarm -> receiver -> service / notice -> screen cycle, through the real classes. */
@RunWith(RobolectricTestRunner.class)
public class CycleTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before public void setUp() {
        // Gives every data source a duration of 600,000 ms, ten minutes, and a preparation delay
        // of 0.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // Asset descriptors then compare by offset, so bundledE01 equals the source the service
        // set from the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /**
     * Writes straight to preferences without going through the bridge, so saving does not schedule
     * anything by itself.
     */
    private void save(String json) throws Exception { new AdhanStore(ctx).save(new JSONObject(json)); }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private List<ScheduledAlarm> schedule() {
        AdhanScheduler.scheduleNext(ctx);
        return alarms();
    }

    /** The alarm's local time is the given prayer's time that day, shifted by minutes. */
    private void assertAt(long ms, String prayer, int minutes) {
        Calendar c = Calendar.getInstance();
        // Subtracting the shift recovers the prayer time. A morning alarm at fajr + 30 minutes
        // gives back fajr, and a shift of -60 undoes suhoor's hour before fajr.
        c.setTimeInMillis(ms - minutes * 60_000L);
        AdhanStore st = new AdhanStore(ctx);
        double want = new PrayerTimes().getTimes(c.getTime(), st.lat(), st.lng(), st.method()).get(prayer);
        // Seconds are dropped on the alarm side, which is why the tolerance is one minute (1/60
        // hour).
        assertEquals(want, c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0, 1 / 60.0);
    }

    @Test public void schedulesNearestEnabledPrayerOrNothing() throws Exception {
        // Only isha stays enabled, so the next alarm within a day must be isha's.
        save("{\"fajr\":false,\"dhuhr\":false,\"asr\":false,\"maghrib\":false}");
        List<ScheduledAlarm> alarms = schedule();
        assertEquals(1, alarms.size());
        ScheduledAlarm a = alarms.get(0);
        // The saved intent carries kind, prayer and at. at equals the trigger time, which lets the
        // receiver judge how late the alarm fired.
        Intent fire = shadowOf(a.operation).getSavedIntent();
        assertEquals("adhan", fire.getStringExtra("kind"));
        assertEquals("isha", fire.getStringExtra("prayer"));
        assertEquals(a.triggerAtTime, fire.getLongExtra("at", 0));
        long now = System.currentTimeMillis();
        assertTrue(a.triggerAtTime > now && a.triggerAtTime < now + 86_400_000L);
        assertAt(a.triggerAtTime, "isha", 0);
        // This is an alarm-clock alarm, and its show intent opens MainActivity.
        assertEquals(MainActivity.class.getName(),
            shadowOf(a.getAlarmClockInfo().getShowIntent()).getSavedIntent().getComponent().getClassName());

        // With enabled false and no reminders on, nothing is scheduled.
        save("{\"enabled\":false}");
        assertTrue(schedule().isEmpty());
    }

    @Test public void remindersAndRamadanAlarms() throws Exception {
        // Prayers are off and the morning reminder is on, so the alarm has kind morning and fires
        // 30 minutes after fajr.
        save("{\"enabled\":false,\"remMorning\":true}");
        ScheduledAlarm a = schedule().get(0);
        assertEquals("morning", shadowOf(a.operation).getSavedIntent().getStringExtra("kind"));
        assertAt(a.triggerAtTime, "fajr", 30);

        // suhoor outside the Ramadan dates: nothing
        save("{\"enabled\":false,\"remSuhoor\":true}");
        assertTrue(schedule().isEmpty());

        long now = System.currentTimeMillis();
        // Sets the Ramadan window from now to three days later.
        save("{\"enabled\":false,\"remSuhoor\":true,\"ramStart\":" + now + ",\"ramEnd\":" + (now + 3 * 86_400_000L) + "}");
        a = schedule().get(0);
        String kind = shadowOf(a.operation).getSavedIntent().getStringExtra("kind");
        // The next alarm is either suhoor, an hour before fajr, or imsak, ten minutes before,
        // depending on which comes first when the test runs.
        assertTrue(kind, kind.equals("suhoor") || kind.equals("imsak"));
        assertAt(a.triggerAtTime, "fajr", kind.equals("suhoor") ? -60 : -10);
    }

    private Intent alarm(String kind, String prayer, long at) {
        return new Intent(ctx, AdhanReceiver.class).putExtra("kind", kind).putExtra("prayer", prayer).putExtra("at", at);
    }

    @Test public void receiverStartsAdhanOnTimeAndSchedulesNext() {
        // Fired one minute after its time, the adhan alarm still starts the service, and one next
        // alarm gets scheduled.
        new AdhanReceiver().onReceive(ctx, alarm("adhan", "fajr", System.currentTimeMillis() - 60_000L));
        Intent svc = app.getNextStartedService();
        assertEquals(AdhanService.class.getName(), svc.getComponent().getClassName());
        assertEquals("fajr", svc.getStringExtra("prayer"));
        assertEquals(1, alarms().size());
    }

    @Test public void receiverIgnoresLateAdhanAndReminderThatIsOff() throws Exception {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Five minutes late, the adhan alarm is dropped without starting the service.
        new AdhanReceiver().onReceive(ctx, alarm("adhan", "fajr", System.currentTimeMillis() - 5 * 60_000L));
        assertNull(app.getNextStartedService());
        save("{\"remEvening\":false,\"remMorning\":true}");
        // The evening reminder is off and the morning one is 20 minutes late, so neither posts a
        // notification.
        new AdhanReceiver().onReceive(ctx, alarm("evening", null, System.currentTimeMillis()));
        new AdhanReceiver().onReceive(ctx, alarm("morning", null, System.currentTimeMillis() - 20 * 60_000L));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Even so, the cycle goes on with exactly one next alarm.
        assertEquals(1, alarms().size());
    }

    @Test public void reminderNoticeOpensItsSection() throws Exception {
        save("{\"remSuhoor\":true}");
        new AdhanReceiver().onReceive(ctx, alarm("suhoor", null, System.currentTimeMillis()));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("noor_reminders", n.getChannelId());
        assertEquals("تنبيه السحور", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("تبقّت ساعة على أذان الفجر — قوم تسحّر", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity at the s-ramadan section.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("s-ramadan", tap.getStringExtra("screen"));
    }

    private ServiceController<AdhanService> startAdhan(String prayer) {
        // startCommand(0, 1) delivers the start intent with flags 0 and start id 1.
        return Robolectric.buildService(AdhanService.class, new Intent(ctx, AdhanService.class).putExtra("prayer", prayer))
            .create().startCommand(0, 1);
    }

    private DataSource playing() {
        // Idling the main looper lets the asynchronous preparation finish; after that the static
        // player must be STARTED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AdhanService.player).getState());
        return shadowOf(AdhanService.player).getDataSource();
    }

    private DataSource bundledE01() throws Exception {
        AssetFileDescriptor afd = ctx.getAssets().openFd("www/adhan/e01.mp3");
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Test public void adhanPlaysDownloadedFileWithNotificationAndScreen() throws Exception {
        // A downloaded e01 larger than 10,000 bytes is played instead of the bundled asset.
        File f = new AdhanStore(ctx).localFile("e01");
        BridgeTest.write(f, 20_000);
        ServiceController<AdhanService> sc = startAdhan("maghrib");

        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("noor_adhan", n.getChannelId());
        // The notification's first action sends ACTION_STOP.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(AdhanService.ACTION_STOP, stop.getAction());
        Intent screen = app.getNextStartedActivity();
        assertEquals(AdhanActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("maghrib", screen.getStringExtra("prayer"));
        assertEquals(DataSource.toDataSource(f.getAbsolutePath()), playing());

        // On completion the player is released, the static reference is cleared and the service
        // stops itself.
        shadowOf(AdhanService.player).invokeCompletionListener();
        assertNull(AdhanService.player);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test public void adhanAudioFallbacks() throws Exception {
        startAdhan("fajr");
        // With nothing downloaded, the default e01 plays from the assets.
        assertEquals(bundledE01(), playing()); // the default e01, not downloaded

        save("{\"muezzin\":\"e05\",\"muezzins\":[{\"id\":\"e05\",\"n\":\"x\",\"u\":\"http://127.0.0.1:9/e05.mp3\"}]}");
        startAdhan("fajr");
        // A chosen muezzin that has not been downloaded plays by streaming its catalogue URL.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:9/e05.mp3"), playing());

        // e06 has neither a catalogue entry nor a file, so playback falls back to the bundled e01.
        save("{\"muezzin\":\"e06\"}");
        startAdhan("fajr");
        assertEquals(bundledE01(), playing());
    }

    /** As on a device, stop() throws in the error state. */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        /**
         * In every other state this delegates to the normal shadow stop.
         */
        @Implementation @Override protected void _stop() {
            if (getState() == State.ERROR) throw new IllegalStateException("stop() in ERROR");
            super._stop();
        }
    }

    @Config(shadows = DeviceMediaPlayer.class)
    @Test public void adhanStopsOnErrorTimeLimitAndStopAction() {
        ServiceController<AdhanService> sc = startAdhan("isha");
        playing();
        ShadowMediaPlayer failed = shadowOf(AdhanService.player);
        failed.invokeErrorListener(1, 0);
        assertEquals(ShadowMediaPlayer.State.END, failed.getState()); // released all the same
        assertNull(AdhanService.player);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());

        sc = startAdhan("isha");
        playing();
        // Eight minutes of looper time, before the ten-minute media ends, must trigger the
        // service's time limit.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(8));
        assertNull(AdhanService.player);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());

        sc = startAdhan("isha");
        playing();
        // A second command carrying ACTION_STOP, with start id 2, ends playback and takes the
        // service out of the foreground.
        sc.withIntent(new Intent(ctx, AdhanService.class).setAction(AdhanService.ACTION_STOP)).startCommand(0, 2);
        assertNull(AdhanService.player);
        assertTrue(shadowOf(sc.get()).isForegroundStopped());
    }

    @Test public void adhanScreenShowsPrayerAndStops() {
        // the screen comes up above the lock screen
        shadowOf((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        AdhanActivity a = Robolectric.buildActivity(AdhanActivity.class,
            new Intent(ctx, AdhanActivity.class).putExtra("prayer", "asr")).setup().get();
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The first child is the prayer text and the second is the stop button.
        assertEquals("حان الآن وقت صلاة العصر", ((TextView) root.getChildAt(0)).getText().toString());
        ((Button) root.getChildAt(1)).performClick();
        Intent s = app.getNextStartedService();
        assertEquals(AdhanService.class.getName(), s.getComponent().getClassName());
        assertEquals(AdhanService.ACTION_STOP, s.getAction());
        // Pressing stop also finishes the screen.
        assertTrue(a.isFinishing());
    }
}
