/*
 * Reads a remote file's artist, album and year tags in the background, giving Track.empty() when
 * the URL cannot be opened; TrackInfoLoadTask delivers the result.
 */
package com.dornenex.onepiece;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
final class UrlMetadataTask extends TrackInfoLoadTask<String> {

	UrlMetadataTask(Listener listener) { super(listener); }

	@Override
	protected Track doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URL is read; the overload taking headers lets the retriever open a
			// network URL.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return Track.fromTags(retriever);
		}
		catch (RuntimeException e) {
			return Track.empty();
		}
		finally {
			try {
				// Runs on every path, so the retriever is freed even after a failure.
				retriever.release();
			}
			catch (IOException ignored) {
			}
		}
	}
}
