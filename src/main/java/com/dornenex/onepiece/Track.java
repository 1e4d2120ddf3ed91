package com.dornenex.onepiece;

import android.media.MediaMetadataRetriever;

/**
 * What a track-info lookup read: a live station's status (its 7.html page) or, for a file, its
 * tags. empty() is the one result that stands for "nothing could be read".
 */
class Track {

	private static final Track EMPTY = new Track();

	/** The station's stream status: 1 when its source is connected, 0 when not. */
	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	/** In kbit/s. */
	int bitrate;
	/** The song the station is playing now. */
	String songTitle = "";
	/** A file's tags; null for a station. */
	TrackInfo info;

	static Track empty() { return EMPTY; }

	String getDescription() { return songTitle; }

	/**
	 * The artist, album and year tags of the retriever's source; empty() when it has none of them.
	 */
	static Track fromTags(MediaMetadataRetriever retriever) {
		TrackInfo tags = new TrackInfo();
		tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (tags.artist == null && tags.album == null && tags.year == null) return EMPTY;
		Track track = new Track();
		track.info = tags;
		return track;
	}
}
