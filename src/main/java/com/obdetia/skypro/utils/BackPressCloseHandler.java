package com.obdetia.skypro.utils;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes the activity on a second back press within two seconds of the first, which shows a hint.
 */
public class BackPressCloseHandler {
    private static final long INTERVAL_MS = 2000;

    private final Activity activity;
    private long backKeyPressedTime = 0;

    public BackPressCloseHandler(Activity activity) {
        this.activity = activity;
    }

    public void onBackPressed() {
        long now = System.currentTimeMillis();
        if (now > backKeyPressedTime + INTERVAL_MS) {
            backKeyPressedTime = now;
            Toast.makeText(activity, "Press back again to close the app", Toast.LENGTH_SHORT).show();
        } else {
            activity.finish();
        }
    }
}
