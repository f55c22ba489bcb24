/*
 * Loads one JSON object of adhan settings from private SharedPreferences once, when the store is
 * built, and every getter answers from that snapshot, with a default when a key is missing. save
 * writes a new object with commit but does not replace the snapshot, so a fresh AdhanStore is
 * needed to read the new values, which is what the tests do. toJson copies the snapshot and fills
 * in the defaults for the scheduler. The file helpers find and list downloaded muezzin audio under
 * files/adhan.
 */
package app.noor.islamic;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * إعدادات الأذان: JSON واحد كما ترسله الصفحة (saveAdhan) محفوظ في SharedPreferences.
 * فهرس المؤذنين جزء منه: [{id, n, u}] (المعرّف، الاسم، رابط الصوت).
 */
public class AdhanStore {
    /**
     * The names are also the JSON keys for the per-prayer switches, and toJson fills each one from
     * prayerOn.
     */
    static final String[] PRAYERS = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
    private final Context ctx;
    private final JSONObject o;

    public AdhanStore(Context ctx) {
        this.ctx = ctx;
        JSONObject j;
        // A missing key yields "{}". Stored text that cannot be parsed falls back to an empty
        // object, so the getters return their defaults and the constructor does not throw.
        try { j = new JSONObject(prefs().getString("adhan", "{}")); } catch (Exception e) { j = new JSONObject(); }
        o = j;
    }

    private SharedPreferences prefs() { return ctx.getSharedPreferences("noor", Context.MODE_PRIVATE); }

    /**
     * commit writes synchronously, so a store built right after this call reads the new value;
     * this store's snapshot o stays as it was.
     */
    void save(JSONObject j) { prefs().edit().putString("adhan", j.toString()).commit(); }

    /** الإعدادات المحفوظة مع القيم الافتراضية، كما يقرؤها المجدول. */
    JSONObject toJson() {
        try {
            // The toString round trip makes a copy, so the puts below leave the snapshot alone;
            // other keys such as the muezzins catalogue pass through unchanged.
            JSONObject j = new JSONObject(o.toString());
            j.put("enabled", enabled()).put("lat", lat()).put("lng", lng()).put("method", method())
             .put("muezzin", muezzin()).put("remMorning", remMorning()).put("remEvening", remEvening())
             .put("remSuhoor", remSuhoor()).put("ramStart", ramStart()).put("ramEnd", ramEnd());
            // Stored {"fajr":false} gives fajr false and the other four prayers true.
            for (String p : PRAYERS) j.put(p, prayerOn(p));
            return j;
        } catch (Exception e) { return new JSONObject(); }
    }

    boolean enabled() { return o.optBoolean("enabled", true); }
    /**
     * Defaults to true, so a prayer that was never set counts as on.
     */
    boolean prayerOn(String p) { return o.optBoolean(p, true); }
    // مكة المكرمة افتراضياً
    double lat() { return o.optDouble("lat", 21.4225); }
    double lng() { return o.optDouble("lng", 39.8262); }
    /** اسم طريقة الحساب (CalculationMethod). */
    String method() { return o.optString("method", "UMM_AL_QURA"); }
    /** e01 هو المؤذن المضمّن في التطبيق. */
    String muezzin() { return o.optString("muezzin", "e01"); }
    boolean remMorning() { return o.optBoolean("remMorning", false); }
    boolean remEvening() { return o.optBoolean("remEvening", false); }
    boolean remSuhoor() { return o.optBoolean("remSuhoor", false); }
    /** بداية رمضان ونهايته بالمللي ثانية؛ 0 = غير محدد. */
    long ramStart() { return o.optLong("ramStart", 0); }
    long ramEnd() { return o.optLong("ramEnd", 0); }

    /** مدخل المؤذن في الفهرس، أو null. */
    JSONObject muezzinById(String id) {
        JSONArray a = o.optJSONArray("muezzins");
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            // Null or non-object entries are skipped, and when ids repeat the first match wins.
            if (m != null && m.optString("id").equals(id)) return m;
        }
        return null;
    }

    /** ملف المؤذن المحمّل: files/adhan/<id>.mp3 */
    File localFile(String id) { return new File(new File(ctx.getFilesDir(), "adhan"), id + ".mp3"); }

    /** المؤذنون الذين تجاوز ملفهم 10,000 بايت. */
    List<String> downloadedIds() {
        List<String> ids = new ArrayList<>();
        // listFiles returns null while the adhan directory does not exist yet; the check below
        // turns that into an empty list.
        File[] fs = new File(ctx.getFilesDir(), "adhan").listFiles();
        if (fs != null) for (File f : fs) {
            String n = f.getName();
            // Cutting the four-character ".mp3" turns a 20,000-byte e02.mp3 into e02. A 100-byte
            // file is left out.
            if (n.endsWith(".mp3") && f.length() > 10_000) ids.add(n.substring(0, n.length() - 4));
        }
        return ids;
    }
}
