/*
 * Starts the app the way a launcher would. It resolves the package's launch intent, adds the
 * screen extra when the screen system property is set, builds whichever activity the intent names,
 * and prints the loaded URL, the class behind the Adhan interface and each scheduled alarm with
 * its kind and prayer. It asserts nothing; it only reports.
 */
package app.noor.islamic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: launches the app under Robolectric as the launcher would and prints what it shows.
 * mvn -B -q test -Dtest=Launch [-Dscreen=s-adhkar]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void launch() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        if (System.getProperty("screen") != null) i.putExtra("screen", System.getProperty("screen"));
        // The class comes from the package's launch intent, not from a fixed name, and asSubclass
        // fails if that class is not an Activity.
        Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, i).setup().get();
        // Takes the WebView as the first child of the content view, where MainActivity puts it.
        ShadowWebView w = shadowOf((WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        System.out.println("page: " + w.getLastLoadedUrl());
        System.out.println("interface Adhan: " + w.getJavascriptInterface("Adhan").getClass().getSimpleName());
        for (ShadowAlarmManager.ScheduledAlarm al : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent f = shadowOf(al.operation).getSavedIntent();
            // Date.toString prints in the default time zone, and a missing kind or prayer extra
            // prints as null.
            System.out.println("next alarm: " + new Date(al.triggerAtTime) + ", kind " + f.getStringExtra("kind")
                + ", prayer " + f.getStringExtra("prayer"));
        }
    }
}
