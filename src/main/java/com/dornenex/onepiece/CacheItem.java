package com.dornenex.onepiece;

/**
 * One entry of an AudioCacheMap: the state of a remote track in the download cache, whether its
 * file is kept (pinned), the name of that file in the cache folder and the saved play progress.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean pinned;
	public String localPath;
	public CacheState state = CacheState.NONE;
	public int progress;

	/**
	 * A new entry that is not cached: state NONE, not pinned, no file.
	 */
	public static CacheItem getDefault() {
		return new CacheItem();
	}
}
