package app.noor.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * عند حلول وقت صلاة: يبدأ خدمة الأذان (التي تشغّل الصوت حتى لو أُقفلت الشاشة/التطبيق).
 * ثم يُعيد جدولة التالي دائماً (ويضمن استمرار الدورة).
 */
public class AdhanReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            String kind = intent.getStringExtra(AdhanScheduler.EXTRA_KIND);
            // An alarm without a kind is treated as an adhan.
            if (kind == null) kind = "adhan";
            String prayer = intent.getStringExtra(AdhanScheduler.EXTRA_PRAYER);
            long at = intent.getLongExtra(AdhanScheduler.EXTRA_AT, 0);
            AdhanStore st = new AdhanStore(ctx);
            long now = System.currentTimeMillis();
            // The adhan plays only within 4 minutes (240,000 ms) either side of the planned time,
            // so an alarm delivered late does not sound long after the prayer.
            if ("adhan".equals(kind)) {
                // فقط إن لم يمرّ وقت طويل على الموعد
                if (st.enabled() && prayer != null && st.prayerOn(prayer)
                    && Math.abs(now - at) < 240_000L) {
                    Intent svc = new Intent(ctx, AdhanService.class);
                    svc.putExtra(AdhanScheduler.EXTRA_PRAYER, prayer);
                    // From API 26 a background start must use startForegroundService, and the
                    // service must then call startForeground.
                    if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
                    else ctx.startService(svc);
                }
            } else {
                // إشعار تذكيري (ورد/سحور/إمساك) عند حلوله
                boolean ok = ("morning".equals(kind) && st.remMorning())
                    || ("evening".equals(kind) && st.remEvening())
                    || (("suhoor".equals(kind) || "imsak".equals(kind)) && st.remSuhoor());
                // Reminders allow a wider window of 15 minutes either side.
                if (ok && Math.abs(now - at) < 15 * 60_000L) {
                    ReminderNotifier.post(ctx, kind);
                }
            }
        } catch (Exception ignored) {}
        // الدورة تستمر دائماً
        AdhanScheduler.scheduleNext(ctx);
    }
}
