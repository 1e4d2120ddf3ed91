package com.dornenex.onepiece;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
final class UrlMetadataTask extends TrackInfoLoadTask<String> {

	/** When set, it gets the tags that were read; the Listener then hears only of a file with none. */
	PlaylistCallback callback;

	UrlMetadataTask(Listener listener) { super(listener); }

	@Override
	protected Track doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return Track.fromTags(retriever);
		}
		catch (RuntimeException e) {
			return Track.empty();
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(Track track) {
		if (callback != null && track != Track.empty()) {
			callback.onTrackInfo(track.info);
			return;
		}
		super.onPostExecute(track);
	}
}
