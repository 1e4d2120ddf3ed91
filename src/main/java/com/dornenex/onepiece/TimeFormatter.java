package com.dornenex.onepiece;

import java.util.Locale;

/**
 * Formats playback times for the time views.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as minutes and seconds, e.g. 75000 as "1:15". */
	public static String format(int millis) {

		int seconds = Math.max(millis, 0) / 1000;

		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
