package com.dornenex.onepiece;

import android.content.Context;

/**
 * The text shared ("Listening to ...") when no track is playing or selected, and where ads are
 * placed.
 */
public final class DefaultTextProvider {

	/** The texts to choose from: the app's name, then the audio screen's title. */
	private static final int[] DEFAULT_TEXTS = {
			R.string.app_name, R.string.Audio461902_activity_title };

	/** The one ad placement: the content layout at the bottom of the screen. */
	private static final int AD_PLACEMENT_BOTTOM = 0;

	private DefaultTextProvider() {
	}

	/** The index of the text to use: the first one. */
	public static int getDefaultTextIndex(Context context) {

		return 0;
	}

	/** The text at the index; the first one for an index out of range. */
	public static String getDefaultText(Context context, int index) {

		return context.getString(DEFAULT_TEXTS[index >= 0 && index < DEFAULT_TEXTS.length ? index : 0]);
	}

	public static int getAdPlacement(Context context) {

		return AD_PLACEMENT_BOTTOM;
	}
}
