package com.dornenex.onepiece;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the theme, and from the toolbar style the theme names, to tint the music
 * controls.
 */
public final class ThemeUtils {

	/** Alpha of secondary text (54%), used for the dimmer secondary colour. */
	private static final int SECONDARY_ALPHA = 0x8A;

	private ThemeUtils() {
	}

	/** The colour the theme gives an attribute, e.g. R.attr.colorPrimary; -1 when it has none. */
	public static int getThemeColor(Context context, int attr) {

		TypedArray a = context.obtainStyledAttributes(new int[] { attr });

		try {
			return a.getColor(0, -1);
		}
		finally {
			a.recycle();
		}
	}

	/** The resource an attribute of the theme points to, e.g. a style; 0 when it has none. */
	public static int resolveThemeAttr(Context context, int attr) {

		TypedValue value = new TypedValue();

		if (context.getTheme().resolveAttribute(attr, value, true)) {

			return value.resourceId;
		}

		return 0;
	}

	/** The text colour (android:textColorPrimary) that a style gives; 0 when it gives none. */
	public static int resolveThemeStyle(Context context, int style) {

		TypedArray a = context.obtainStyledAttributes(style,
				new int[] { android.R.attr.textColorPrimary });

		try {
			return a.getColor(0, 0);
		}
		finally {
			a.recycle();
		}
	}

	/** The style's text colour made opaque, to tint the controls with. */
	public static int extractColor(int styleColor) {

		return styleColor | 0xFF000000;
	}

	/** The colour dimmed to secondary-text strength of the style's text colour. */
	public static int adjustColor(int styleColor, int color) {

		int alpha = Color.alpha(styleColor) * SECONDARY_ALPHA / 255;

		return (color & 0x00FFFFFF) | (alpha << 24);
	}
}
