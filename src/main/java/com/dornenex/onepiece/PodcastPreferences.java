package com.dornenex.onepiece;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio preferences.
 */
public final class PodcastPreferences {

	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The chosen player type; STREAM when none or an unknown one is stored. */
	public static PlayerType getPlayerType(Context context) {

		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());

		try {
			return PlayerType.valueOf(name);
		}
		catch (IllegalArgumentException e) {

			return PlayerType.STREAM;
		}
	}
}
