package com.dornenex.onepiece;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens from another screen.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * Starts the activity that the intent names.
     *
     * @param activity screen to start it from
     * @param intent intent of the screen to start
     */
    public static void start(final Activity activity, final Intent intent) {
        activity.startActivity(intent);
    }
}
