/*
 * Shows three strings that the starting intent supplies as the extras "TOP", "VERSION" and
 * "RIGHTS", one per TextView.
 */
package pl.belrolor.rgbcross;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class ActivityAbout extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView textTop = (TextView) findViewById(R.id.textTop);
        TextView textVersion = (TextView) findViewById(R.id.textVersion);
        TextView textRights = (TextView) findViewById(R.id.textRights);

        Intent intent = getIntent();
        textTop.setText(intent.getStringExtra("TOP"));
        textVersion.setText(intent.getStringExtra("VERSION"));
        textRights.setText(intent.getStringExtra("RIGHTS"));

        // let the window draw the system bar backgrounds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This branch runs only on API 21 and up, the level that added this window flag.
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }
}
