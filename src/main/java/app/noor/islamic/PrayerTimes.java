/*
 * Computes the six times of a day through the adhan library and turns each instant into a decimal
 * hour in the default time zone, so the results depend on TimeZone.getDefault at the time of the
 * call.
 */
package app.noor.islamic;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.data.DateComponents;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** أوقات الصلاة ليوم ومكان بساعات عشرية محلية (5.75 = 05:45) بحساب مكتبة adhan. */
public class PrayerTimes {
    public Map<String, Double> getTimes(Date day, double lat, double lng, String method) {
        com.batoulapps.adhan.PrayerTimes t = new com.batoulapps.adhan.PrayerTimes(
            new Coordinates(lat, lng), DateComponents.from(day), CalculationMethod.valueOf(method).getParameters());
        Map<String, Double> m = new HashMap<>();
        m.put("fajr", hours(t.fajr));
        m.put("sunrise", hours(t.sunrise));
        m.put("dhuhr", hours(t.dhuhr));
        m.put("asr", hours(t.asr));
        m.put("maghrib", hours(t.maghrib));
        m.put("isha", hours(t.isha));
        return m;
    }

    private static double hours(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // 05:45:36 gives 5 + 45/60 + 36/3600 = 5.76; the date part is dropped.
        return c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0 + c.get(Calendar.SECOND) / 3600.0;
    }
}
