package com.dornenex.onepiece;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries, keyed by track URL. A key's file lives in the cache folder on
 * external storage under a name made from the key. AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater keep the map in an app file with save and load.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onFileDeleteComplete(String filename, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	private static final int FILE_VERSION = 1;

	public DeleteCallback deleteCallback;
	public PendingLoadTask.Callback statusCallback;

	/**
	 * Concurrent, because UpdateCacheTask and the cache services' worker threads use the map too.
	 */
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Copies every entry of other into this map; for a key in both, other's entry wins.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem from = entry.getValue();
			CacheItem item = CacheItem.getDefault();
			item.pinned = from.pinned;
			item.localPath = from.localPath;
			item.state = from.state;
			item.progress = from.progress;
			items.put(entry.getKey(), item);
		}
	}

	public boolean hasItem(String key) {
		return (key != null) && items.containsKey(key);
	}

	/**
	 * Returns the key's entry, or a new default entry (not added) when the key has none.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;
		return (item != null) ? item : CacheItem.getDefault();
	}

	public CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	/**
	 * A change of state is reported to statusCallback.
	 */
	public void setItemStatus(String key, CacheItem.CacheState state) {
		CacheItem item = obtainItem(key);
		if (item.state != state) {
			item.state = state;
			reportChange(key, item);
		}
	}

	/**
	 * Sets whether the key's file is kept. A change is reported to statusCallback with the
	 * unchanged state, so the map is saved with it.
	 */
	public void setItemFlag(String key, boolean pinned) {
		CacheItem item = obtainItem(key);
		if (item.pinned != pinned) {
			item.pinned = pinned;
			reportChange(key, item);
		}
	}

	public void setProgress(String key, int progress) {
		obtainItem(key).progress = progress;
	}

	/**
	 * True when the key's file was downloaded (pinned or DOWNLOADED) and still exists.
	 */
	public boolean isInCache(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;
		return (item != null) &&
				(item.pinned || (item.state == CacheItem.CacheState.DOWNLOADED)) &&
				new File(getLocalPath(item.localPath)).exists();
	}

	/**
	 * The absolute path of a cache file. name is a key (a URL) or an entry's localPath, the file
	 * name made from that key; both give the same path.
	 */
	public String getLocalPath(String name) {
		if ((name == null) || (name.length() == 0)) {
			return "";
		}
		return new File(getDirectoryPath(), getFileName(name)).getAbsolutePath();
	}

	public String getDirectoryPath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.dornenex.onepiece/cache/audio").getAbsolutePath();
	}

	/**
	 * The .nomedia file that keeps the folder of the key's file out of the media scanner.
	 */
	public String getNoMediaPath(String key) {
		return new File(new File(getLocalPath(key)).getParentFile(), ".nomedia").getAbsolutePath();
	}

	/**
	 * Creates the .nomedia file at path if it is missing. A failure only leaves the folder visible
	 * to the media scanner, so it is ignored.
	 */
	public void setNoMediaPath(String key, String path) {
		try {
			new File(path).createNewFile();
		}
		catch (IOException e) {
		}
	}

	/**
	 * Writes the map to the app file filename, replacing it.
	 */
	public void save(Context context, String filename) throws IOException {
		DataOutputStream out = new DataOutputStream(
				new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			ArrayList<Map.Entry<String, CacheItem>> entries =
					new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
			out.writeInt(FILE_VERSION);
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF((item.localPath != null) ? item.localPath : "");
				out.writeUTF(item.state.name());
				out.writeBoolean(item.pinned);
				out.writeInt(item.progress);
			}
		}
		finally {
			out.close();
		}
	}

	/**
	 * Reads a map written by save. A missing file throws FileNotFoundException.
	 */
	public static AudioCacheMap load(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			if (in.readInt() != FILE_VERSION) {
				throw new IOException("Unknown cache file version in " + filename);
			}
			AudioCacheMap map = new AudioCacheMap(null);
			for (int i = in.readInt(); i > 0; i--) {
				String key = in.readUTF();
				CacheItem item = CacheItem.getDefault();
				item.localPath = in.readUTF();
				try {
					item.state = CacheItem.CacheState.valueOf(in.readUTF());
				}
				catch (IllegalArgumentException e) {
					throw new IOException("Unknown cache state in " + filename);
				}
				item.pinned = in.readBoolean();
				item.progress = in.readInt();
				map.items.put(key, item);
			}
			return map;
		}
		finally {
			in.close();
		}
	}

	/**
	 * A key's cache file name: the hex MD5 of the key. A name without '/' is already a file name
	 * (an entry's localPath) and is kept.
	 */
	static String getFileName(String key) {
		if (key.indexOf('/') < 0) {
			return key;
		}
		try {
			StringBuilder name = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) {
				name.append(String.format("%02x", b & 0xff));
			}
			return name.toString();
		}
		catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private CacheItem obtainItem(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			CacheItem created = CacheItem.getDefault();
			created.localPath = getFileName(key);
			item = items.putIfAbsent(key, created);
			if (item == null) {
				item = created;
			}
		}
		return item;
	}

	private void reportChange(String key, CacheItem item) {
		PendingLoadTask.Callback callback = statusCallback;
		if (callback != null) {
			callback.onStatusChange(key, item.state);
		}
	}
}
