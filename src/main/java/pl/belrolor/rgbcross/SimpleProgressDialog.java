/*
 * A progress dialog that dismisses itself after about ten and a half seconds unless refreshCounter
 * is called. A main-looper tick every 500 ms takes 500 off the counter, so 10000 runs down in 20
 * ticks and the 21st dismisses. refreshCounter restarts the full span, and dismiss stops the
 * ticks.
 */
package pl.belrolor.rgbcross;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SimpleProgressDialog extends ProgressDialog {

    private int counter;
    private boolean dismissed = false;

    public SimpleProgressDialog(Context context) {
        super(context);
        init();
    }

    public SimpleProgressDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    private void init() {
        autoHide();
        counter = 10000;
        dismissed = false;
    }

    @Override
    public void dismiss() {
        dismissed = true;
        super.dismiss();
    }

    public void refreshCounter() {
        counter = 10000;
    }

    private void autoHide() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!dismissed) {
                    if (counter > 0) {
                        counter -= 500;
                        autoHide();
                    } else {
                        SimpleProgressDialog.this.dismiss();
                    }
                }
            }
        }, 500);
    }
}
