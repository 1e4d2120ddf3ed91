package com.dornenex.onepiece;

/**
 * The tags read from an audio file; a missing tag is null.
 */
class TrackInfo {
	String artist;
	String album;
	String year;
}
