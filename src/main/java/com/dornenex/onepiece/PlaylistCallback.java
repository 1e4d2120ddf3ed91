package com.dornenex.onepiece;

/**
 * Receives the tags read for one playlist track.
 */
interface PlaylistCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
