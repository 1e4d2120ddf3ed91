package com.dornenex.onepiece;

import android.os.AsyncTask;

/**
 * Looks up one track's details in the background and hands the Track it read, or Track.empty()
 * when nothing could be read, to its Listener on the main thread. A cancelled task reports
 * nothing.
 */
abstract class TrackInfoLoadTask<Params> extends AsyncTask<Params, Void, Track> {

	interface Listener {
		void onTrackInfoLoaded(Track track);
	}

	final Listener listener;

	/** When set, it gets the tags that were read; the Listener then hears only of a file with none. */
	PlaylistCallback callback;

	TrackInfoLoadTask(Listener listener) { this.listener = listener; }

	@Override
	protected void onPostExecute(Track track) {
		if (callback != null && track != null && track.info != null) {
			callback.onTrackInfo(track.info);
			return;
		}
		listener.onTrackInfoLoaded(track != null ? track : Track.empty());
	}
}
