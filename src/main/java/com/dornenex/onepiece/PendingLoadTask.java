package com.dornenex.onepiece;

/**
 * Marks a component that loads cache entries in the background and reports their status changes.
 */
public interface PendingLoadTask {

	interface Callback {
		void onStatusChange(String filename, CacheItem.CacheState status);
	}
}
