package com.dornenex.onepiece;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Tells how a photo can be cropped and set as the wallpaper, and offers a crop app for install
 * when no installed app can do it.
 */
public final class CropWallpaperHelper {

    /** Package of the crop app offered for install; null when the app offers none. */
    private static final String CROP_APP_PACKAGE = null;

    private CropWallpaperHelper() {
    }

    /**
     * @return true when the platform has an activity that crops an image and sets it as the
     *         wallpaper (KitKat on)
     */
    public static boolean isCropSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * @return true when a crop app can be offered for install
     */
    public static boolean canPromptInstall() {
        return CROP_APP_PACKAGE != null;
    }

    /**
     * Opens the store page of the crop app.
     *
     * @param activity screen to open it from
     */
    public static void promptInstall(final Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CROP_APP_PACKAGE));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store app to install it from
        }
    }
}
