package com.dornenex.onepiece;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The audio screen's list of tracks, with its current track, its shuffled order and its shuffle
 * and repeat modes. FileTask saves and reads it as JSON; PlaylistBuilder makes it from the
 * resource arrays.
 */
public class Playlist {

	public enum PlaylistSource {
		AUTOMATIC
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum PlaylistAdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	private static final String SAVED_PLAYLIST_FILENAME = "Audio461902_playlist.json";

	public String id;
	public String title;
	public String path;
	/**
	 * The asset folder of the bundled tracks; the same as path.
	 */
	public String folder;
	public PlaylistSource source;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public long timestamp;
	/**
	 * Index into items; -1 when no track is selected.
	 */
	public int currentIndex = -1;
	public List<AudioItem> items;
	/**
	 * The same items in the order played when shuffleMode is SHUFFLE.
	 */
	public List<AudioItem> shuffledItems;
	/**
	 * The player's state on this list; a new list is not playing.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private Playlist() {
	}

	private Playlist(PlaylistBuilder builder) {
		id = builder.id;
		title = builder.title;
		path = builder.path;
		folder = builder.path;
		source = builder.source;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		timestamp = builder.timestamp;
		currentIndex = builder.currentIndex;
		items = builder.items != null ? new ArrayList<>(builder.items) : new ArrayList<AudioItem>();
		reshuffle();
	}

	/**
	 * Rebuilds the playlist that task read from its file.
	 */
	public Playlist(FileTask task, Context context) {
		Playlist saved = task.playlist;
		id = saved.id;
		title = saved.title;
		path = saved.path;
		folder = saved.folder;
		source = saved.source;
		shuffleMode = saved.shuffleMode;
		repeatMode = saved.repeatMode;
		timestamp = saved.timestamp;
		currentIndex = saved.currentIndex;
		items = new ArrayList<>(saved.items);
		shuffledItems = new ArrayList<>(saved.shuffledItems);
	}

	/**
	 * Whether the manager has saved a playlist in the app's files.
	 */
	public static boolean hasSavedPlaylist(Context context) {
		return context.getFileStreamPath(SAVED_PLAYLIST_FILENAME).exists();
	}

	/**
	 * A playlist always holds all its data in memory, so there is nothing to load here.
	 */
	public static void ensureLoaded() {
	}

	public int size() { return items != null ? items.size() : 0; }

	public boolean isValidIndex(int index) { return index >= 0 && index < size(); }

	public boolean isCurrentIndex(int index) { return isValidIndex(index) && index == currentIndex; }

	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	public String getItemUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int getCurrentIndex() { return currentIndex; }

	public void setCurrentIndex(int index) { currentIndex = index; }

	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	public void reshuffle() {
		shuffledItems = new ArrayList<>(items);
		Collections.shuffle(shuffledItems);
	}

	/**
	 * Whether both are the same list: the same id and the same path.
	 */
	public boolean matches(Playlist other) {
		return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(path, other.path);
	}

	/**
	 * Moves to the track before the current one in play order, wrapping round.
	 */
	public boolean previous() {
		if (size() == 0) {
			return false;
		}
		List<AudioItem> order = playOrder();
		int position = positionInOrder(order) - 1;
		if (position < 0) {
			position = order.size() - 1;
		}
		currentIndex = indexOf(items, order.get(position));
		return true;
	}

	/**
	 * Moves to the next track in play order. A track that ended follows the repeat mode:
	 * ONE_TRACK stays on it, ALL_TRACKS wraps round after the last track, OFF stops there and
	 * returns false.
	 */
	public boolean advance(PlaylistAdvanceReason reason) {
		if (size() == 0) {
			return false;
		}
		if (reason == PlaylistAdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<AudioItem> order = playOrder();
		int position = positionInOrder(order) + 1;
		if (position >= order.size()) {
			if (reason == PlaylistAdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexOf(items, order.get(position));
		return true;
	}

	private List<AudioItem> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE && shuffledItems != null && shuffledItems.size() == items.size()) {
			return shuffledItems;
		}
		return items;
	}

	private int positionInOrder(List<AudioItem> order) {
		if (order == items || !isValidIndex(currentIndex)) {
			return isValidIndex(currentIndex) ? currentIndex : -1;
		}
		return indexOf(order, items.get(currentIndex));
	}

	/**
	 * The position of item in list: the same object first, else the same track.
	 */
	private static int indexOf(List<AudioItem> list, AudioItem item) {
		int size = list.size();
		for (int i = 0; i < size; i++) {
			if (list.get(i) == item) {
				return i;
			}
		}
		for (int i = 0; i < size; i++) {
			if (AudioItem.isSameItem(list.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Saves a playlist to, or reads one from, the app's files as JSON. The manager runs it on its
	 * worker thread and may cancel it from the main thread through state.
	 */
	public static class FileTask {

		public enum State {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED,
			ERROR
		}

		public volatile State state = State.PENDING;
		/**
		 * When the playlist was written, in milliseconds since the epoch.
		 */
		public long savedAt;
		/**
		 * The playlist to write, or the one read.
		 */
		Playlist playlist;

		public FileTask() {
		}

		public FileTask(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() { return state == State.CANCELLED; }

		/**
		 * Reads filename from the app's files. A missing file throws FileNotFoundException; a
		 * file that is not a saved playlist leaves state at ERROR.
		 */
		public void read(Context context, String filename) throws IOException {
			state = State.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
			}
			finally {
				in.close();
			}
			try {
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				Playlist result = new Playlist();
				result.id = getString(json, "id");
				result.title = getString(json, "title");
				result.path = getString(json, "path");
				result.folder = result.path;
				String name = getString(json, "source");
				result.source = name != null ? PlaylistSource.valueOf(name) : null;
				name = getString(json, "shuffleMode");
				result.shuffleMode = name != null ? ShuffleMode.valueOf(name) : null;
				name = getString(json, "repeatMode");
				result.repeatMode = name != null ? RepeatMode.valueOf(name) : null;
				result.timestamp = json.getLong("timestamp");
				result.currentIndex = json.getInt("currentIndex");
				JSONArray array = json.getJSONArray("items");
				result.items = new ArrayList<>(array.length());
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.url = getString(entry, "url");
					item.title = getString(entry, "title");
					item.description = getString(entry, "description");
					item.album = getString(entry, "album");
					item.artist = getString(entry, "artist");
					item.year = getString(entry, "year");
					name = getString(entry, "type");
					item.source = name != null ? AudioItem.AudioItemType.valueOf(name) : null;
					result.items.add(item);
				}
				// The shuffled order is kept as indexes into items, so both lists share their items.
				array = json.getJSONArray("shuffledOrder");
				result.shuffledItems = new ArrayList<>(array.length());
				for (int i = 0; i < array.length(); i++) {
					result.shuffledItems.add(result.items.get(array.getInt(i)));
				}
				savedAt = json.getLong("savedAt");
				playlist = result;
				if (!isCancelled()) {
					state = State.DONE;
				}
			}
			catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
				state = State.ERROR;
			}
		}

		/**
		 * Writes the playlist and the time of saving to out as UTF-8 JSON.
		 */
		public void write(DataOutputStream out) throws IOException {
			savedAt = System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("path", playlist.path);
				json.put("source", playlist.source != null ? playlist.source.name() : null);
				json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
				json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
				json.put("timestamp", playlist.timestamp);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("url", item.url);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("album", item.album);
					entry.put("artist", item.artist);
					entry.put("year", item.year);
					entry.put("type", item.source != null ? item.source.name() : null);
					array.put(entry);
				}
				json.put("items", array);
				array = new JSONArray();
				if (playlist.shuffledItems != null) {
					for (AudioItem item : playlist.shuffledItems) {
						int index = indexOf(playlist.items, item);
						if (index != -1) {
							array.put(index);
						}
					}
				}
				json.put("shuffledOrder", array);
				json.put("savedAt", savedAt);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/**
		 * The string under key, or null when it is missing or null.
		 */
		private static String getString(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}

	/**
	 * Makes a playlist: Audio461902 fills the fields and items itself, the manager fills the
	 * items from the four resource arrays with addTracks. cancel() may come from another thread.
	 */
	public static class PlaylistBuilder {

		public enum PlaylistBuildState {
			PENDING,
			RUNNING,
			CANCELLED,
			DONE
		}

		public String id;
		public String title;
		public String path;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public long timestamp;
		public int currentIndex = -1;
		public List<AudioItem> items;
		public volatile PlaylistBuildState buildState = PlaylistBuildState.PENDING;

		/**
		 * For the screen, which sets the fields itself. The context is not needed.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Makes an item from entry i of each parallel array. Arrays of differing lengths leave
		 * items null. Once all items are made, the build is stamped with the time and DONE; a
		 * cancelled build gets neither.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled()) {
				return this;
			}
			buildState = PlaylistBuildState.RUNNING;
			items = null;
			if (files != null && titles != null && descriptions != null && types != null &&
					files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
				items = new ArrayList<>(files.length);
				for (int i = 0; i < files.length; i++) {
					if (isCancelled()) {
						return this;
					}
					AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
					itemBuilder.url = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					itemBuilder.type = AudioItem.AudioItemType.valueOf(types[i]);
					items.add(itemBuilder.build());
				}
			}
			timestamp = System.currentTimeMillis();
			buildState = PlaylistBuildState.DONE;
			return this;
		}

		public Playlist build() {
			return new Playlist(this);
		}

		public void cancel() {
			buildState = PlaylistBuildState.CANCELLED;
		}

		public boolean isCancelled() { return buildState == PlaylistBuildState.CANCELLED; }
	}
}
