/*
 * Posts one local reminder notification whose title, text and target section depend on the kind
 * string. The method picks the strings, creates the channel on API 26 and later, and wraps a
 * MainActivity launch carrying the section. Tapping the notification opens that section and
 * dismisses it.
 */
package app.noor.islamic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Posts a standard local reminder notification.
 * Tapping opens MainActivity with the matching section passed in the "screen" extra.
 */
public class ReminderNotifier {
    /**
     * Channel id used both when creating the channel and by the API 26+ builder, so the two must
     * match.
     */
    static final String CHANNEL = "noor_reminders";

    static void post(Context c, String kind) {
        String title, text; String section;
        // Any kind other than morning, evening or suhoor falls to the last branch.
        if ("morning".equals(kind)) { title = "أذكار الصباح"; text = "حان وقت أذكار الصباح — حصّن يومك"; section = "s-adhkar"; }
        else if ("evening".equals(kind)) { title = "أذكار المساء"; text = "حان وقت أذكار المساء — حصّن مساءك"; section = "s-adhkar"; }
        else if ("suhoor".equals(kind)) { title = "تنبيه السحور"; text = "تبقّت ساعة على أذان الفجر — قوم تسحّر"; section = "s-ramadan"; }
        else { title = "الإمساك"; text = "تبقّت عشر دقائق على أذان الفجر — أمسك"; section = "s-ramadan"; }
        // Any failure is swallowed, so the call posts nothing rather than throwing.
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel(CHANNEL, "الأذكار والتنبيهات", NotificationManager.IMPORTANCE_HIGH));
            Intent it = new Intent(c, MainActivity.class);
            it.putExtra("screen", section); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request code comes from kind, so each kind keeps its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent pi = PendingIntent.getActivity(c, kind.hashCode() + 1000, it,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = (android.os.Build.VERSION.SDK_INT >= 26)
                    ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
            b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text)
                    .setContentIntent(pi).setAutoCancel(true);
            // The id also comes from kind, so reposting the same kind replaces its earlier
            // notification instead of stacking.
            nm.notify(kind.hashCode() + 2000, b.build());
        } catch (Exception ignored) {}
    }
}
