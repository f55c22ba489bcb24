package app.noor.islamic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Map;

/**
 * يجدول منبّه أذان دقيق (AlarmClock) لأقرب صلاة مُفعَّلة أو تذكير.
 * بعد الإيقاظ يُعاد جدولة التالي دائماً — هذا يضمن الاستمرار.
 * الأوقات تُحسب بـPrayerTimes.
 */
public class AdhanScheduler {
    static final String EXTRA_PRAYER = "prayer";
    static final String EXTRA_KIND = "kind";   // adhan | morning | evening | suhoor | imsak
    static final String EXTRA_AT = "at";       // طابع التنفيذ المقصود (للتحقق من التأخر)

    /** يجدول أقرب تنبيه (أذان صلاة مُفعَّلة أو ورد/سحور/إمساك). */
    public static synchronized void scheduleNext(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Matches the alarm set below because the component and request code 7 are the same.
        // Extras are not part of PendingIntent matching.
        am.cancel(fireIntent(ctx)); // إلغاء المعلّق لإعادة تحديده

        AdhanStore st = new AdhanStore(ctx);
        PrayerTimes pt = new PrayerTimes();
        long now = System.currentTimeMillis();
        long best = 0; String bestPrayer = null; String kind = null;

        // Today and the next two days are scanned, so an event is still found once today's events
        // have all passed.
        for (int dayOff = 0; dayOff < 3; dayOff++) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, dayOff);
            Map<String, Double> t = pt.getTimes(day.getTime(), st.lat(), st.lng(), st.method());

            if (st.enabled()) {
                for (String p : AdhanStore.PRAYERS) {
                    if (!st.prayerOn(p)) continue;
                    Double hh = t.get(p);
                    if (hh == null) continue;
                    long at = atTime(day, hh);
                    // Events less than 15 seconds away are skipped, so the alarm that just fired
                    // is not chosen again. On equal times the first candidate checked is kept.
                    if (at > now + 15_000L && (best == 0 || at < best)) {
                        best = at; bestPrayer = p; kind = "adhan";
                    }
                }
            }
            // ورد الصباح/المساء: الفجر/العصر + 30د
            Double fajr = t.get("fajr"), asr = t.get("asr");
            if (fajr != null && st.remMorning()) {
                // 1,800,000 ms is 30 minutes after the prayer.
                long at = atTime(day, fajr) + 1_800_000L;
                if (at > now + 15_000L && (best == 0 || at < best)) { best = at; kind = "morning"; bestPrayer = null; }
            }
            if (asr != null && st.remEvening()) {
                long at = atTime(day, asr) + 1_800_000L;
                if (at > now + 15_000L && (best == 0 || at < best)) { best = at; kind = "evening"; bestPrayer = null; }
            }
            // سحور: فجر - 60د ؛ إمساك: فجر - 10د (داخل رمضان فقط)
            if (fajr != null && st.remSuhoor()) {
                long sh = atTime(day, fajr) - 3_600_000L;
                if (inRamadan(st, sh) && sh > now + 15_000L && (best == 0 || sh < best)) { best = sh; kind = "suhoor"; bestPrayer = null; }
                long im = atTime(day, fajr) - 600_000L;
                if (inRamadan(st, im) && im > now + 15_000L && (best == 0 || im < best)) { best = im; kind = "imsak"; bestPrayer = null; }
            }
        }
        if (best == 0) return; // لا شيء مُفعَّل

        Intent i = new Intent(ctx, AdhanReceiver.class);
        i.putExtra(EXTRA_KIND, kind);
        if (bestPrayer != null) i.putExtra(EXTRA_PRAYER, bestPrayer);
        i.putExtra(EXTRA_AT, best);
        // Request code 7 must stay equal to fireIntent's. FLAG_UPDATE_CURRENT replaces the extras
        // of any existing one.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 7, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent show = PendingIntent.getActivity(ctx, 8, new Intent(ctx, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setAlarmClock: يوقظ الجهاز على الدقيقة + أيقونة منبّه في الشريط
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(best, show), pi);
    }

    /** يحوّل ساعة عشرية إلى long (مللي ثانية) لذلك اليوم. */
    private static long atTime(Calendar day, double hh) {
        Calendar c = (Calendar) day.clone();
        // For example, 5.75 gives 05:45. 12.999 rounds to minute 60 and becomes 13:00. 23.999
        // becomes 00:00 of the next day.
        int h = (int) Math.floor(hh);
        int m = (int) Math.round((hh - h) * 60);
        if (m == 60) { h += 1; m = 0; }
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** إن لم تُعرَّف تواريخ رمضان فالإشعارات الرمضانية لا تعمل. */
    private static boolean inRamadan(AdhanStore st, long ms) {
        long a = st.ramStart(), b = st.ramEnd();
        // A start of 0 or less means no dates are set. Both bounds are inclusive.
        return a > 0 && ms >= a && ms <= b;
    }

    /** PendingIntent موحّد (نفسه يُلغى عند إعادة الجدولة). */
    static PendingIntent fireIntent(Context ctx) {
        return PendingIntent.getBroadcast(ctx, 7,
            new Intent(ctx, AdhanReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
