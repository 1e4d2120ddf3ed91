package com.dornenex.onepiece;

/**
 * What Audio461902_PlaylistManager is doing or last did with the playlist. Stored by name in
 * shared preferences and sent in its ERROR broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	STALE,
	FRESH,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
