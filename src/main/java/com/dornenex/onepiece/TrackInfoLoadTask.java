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

	TrackInfoLoadTask(Listener listener) { this.listener = listener; }

	@Override
	protected void onPostExecute(Track track) {
		listener.onTrackInfoLoaded(track != null ? track : Track.empty());
	}
}
