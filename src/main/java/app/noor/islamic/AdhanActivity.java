/*
 * Shows a full-screen "time for prayer" screen that can appear over the lock screen and turn the
 * display on. It reads the "prayer" extra and builds its layout in code: a centered heading and a
 * stop button. The stop button sends ACTION_STOP to AdhanService so playback ends, then closes the
 * screen.
 */
package app.noor.islamic;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * شاشة كاملة فوق شاشة القفل — يُفتح من fullScreenIntent لإيقاظ الشاشة.
 * واجهة واحدة: حان وقت الصلاة + زر إيقاف.
 */
public class AdhanActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // API 27+ uses the activity methods in place of window flags. The keyguard request asks
        // the system to dismiss the lock screen, but a secure lock may still require the user to
        // unlock first.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            // Older releases get the same show-over-lock and wake-screen behavior through window
            // flags.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        String prayer = getIntent().getStringExtra("prayer");
        // Unknown or missing keys map to an empty string, so the heading then ends without a
        // prayer name.
        String name = "fajr".equals(prayer) ? "الفجر"
            : "dhuhr".equals(prayer) ? "الظهر"
            : "asr".equals(prayer) ? "العصر"
            : "maghrib".equals(prayer) ? "المغرب"
            : "isha".equals(prayer) ? "العشاء" : "";
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(7, 46, 35));
        // Converts 32 dp to pixels, so a density of 2.0 gives 64 px. The same value is reused
        // below as the button's top margin.
        int pad = (int) (32 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView t = new TextView(this);
        t.setText("حان الآن وقت صلاة " + name);
        t.setTextColor(Color.rgb(232, 201, 126));
        t.setTextSize(30);
        t.setGravity(Gravity.CENTER);
        root.addView(t);

        Button stop = new Button(this);
        stop.setText("إيقاف الأذان");
        stop.setTextSize(22);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        stop.setLayoutParams(lp);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Stopping goes through the service rather than the static player, so it takes the
                // same path as the notification's stop action. finish() then closes the screen.
                Intent s = new Intent(AdhanActivity.this, AdhanService.class);
                s.setAction(AdhanService.ACTION_STOP);
                startService(s);
                finish();
            }
        });
        root.addView(stop);

        setContentView(root);
    }
}
