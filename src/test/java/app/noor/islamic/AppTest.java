/*
 * Robolectric tests of the entry screen and the time calculation. The first test launches
 * MainActivity with a screen extra and checks the loaded URL, the bridge type and that exactly one
 * alarm is scheduled. The second fixes the default zone so that the decimal hours can be compared
 * with a timetable.
 */
package app.noor.islamic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void opensPageAtSectionWithBridgeAndSetsAlarm() {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = new Intent(c, MainActivity.class).putExtra("screen", "s-ramadan");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // The WebView is the only child of the content view because onCreate hands it to
        // setContentView.
        ShadowWebView w = shadowOf((WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("file:///android_asset/www/index.html#s-ramadan", w.getLastLoadedUrl());
        assertTrue(w.getJavascriptInterface("Adhan") instanceof AdhanBridge);
        ShadowAlarmManager am = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, am.getScheduledAlarms().size());
    }

    /** Raleigh, 12 July 2015, North America method: the published times (asr there is Hanafi's). */
    @Test public void prayerTimesMatchPublishedTimetable() {
        TimeZone tz = TimeZone.getDefault();
        // PrayerTimes reads the default zone, so the zone is switched for the call and restored in
        // finally, leaving later tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Calendar day = Calendar.getInstance();
            // Noon keeps the instant well inside the intended day.
            day.set(2015, Calendar.JULY, 12, 12, 0);
            Map<String, Double> t = new PrayerTimes().getTimes(day.getTime(), 35.7750, -78.6336, "NORTH_AMERICA");
            // A tolerance of two minutes expressed in hours, about 0.0333.
            double twoMin = 2 / 60.0;
            assertEquals(4 + 42 / 60.0, t.get("fajr"), twoMin);
            assertEquals(6 + 8 / 60.0, t.get("sunrise"), twoMin);
            assertEquals(13 + 21 / 60.0, t.get("dhuhr"), twoMin);
            assertEquals(20 + 32 / 60.0, t.get("maghrib"), twoMin);
            assertEquals(21 + 57 / 60.0, t.get("isha"), twoMin);
        } finally { TimeZone.setDefault(tz); }
    }
}
