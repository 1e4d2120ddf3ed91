package com.dornenex.onepiece;

/**
 * Tells whether the app offers to set its photos as the wallpaper.
 */
public final class WallpaperSupport {

    /** True takes "set as wallpaper" out of the photo menus. */
    private static final boolean DISABLED = false;

    private WallpaperSupport() {
    }

    /**
     * @return true when photos cannot be set as the wallpaper
     */
    public static boolean isDisabled() {
        return DISABLED;
    }
}
