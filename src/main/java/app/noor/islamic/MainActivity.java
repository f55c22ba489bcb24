/*
 * Creates a WebView, exposes an AdhanBridge to its scripts under the name Adhan, loads the bundled
 * page with a fragment taken from the optional screen extra, and schedules the next alarm. The
 * compass runs only between resume and pause.
 */
package app.noor.islamic;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * الشاشة الرئيسية: الصفحة www/index.html في WebView مع واجهة الأذان (Adhan).
 * "screen" يفتح قسماً من الصفحة (s-adhkar، s-ramadan).
 */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        WebView web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(true); // تشغيل السور المحمّلة من ملفات التطبيق
        web.addJavascriptInterface(new AdhanBridge(this, web), "Adhan");
        String screen = getIntent().getStringExtra("screen");
        // With screen s-ramadan the URL ends in #s-ramadan; without the extra no fragment is
        // added.
        web.loadUrl("file:///android_asset/www/index.html" + (screen != null ? "#" + screen : ""));
        setContentView(web);
        // بدء دورة المنبّهات عند فتح التطبيق
        AdhanScheduler.scheduleNext(this);
    }

    @Override protected void onResume() { super.onResume(); CompassManager.start(this); }

    @Override protected void onPause() { CompassManager.stop(); super.onPause(); }
}
