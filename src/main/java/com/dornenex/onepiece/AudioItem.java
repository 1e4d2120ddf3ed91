package com.dornenex.onepiece;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (a file name inside the playlist's asset folder for a
 * bundled track, an http(s) URL otherwise), what it is called and what kind of source it is.
 * Parcelable so it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track. The values of R.array.Audio461902_track_types are these names.
	 */
	public enum AudioItemType {
		LOCAL_FILE,
		REMOTE_FILE,
		LIVE_STREAM;

		public boolean isLive() { return this == LIVE_STREAM; }
	}

	/**
	 * Fills an item from the playlist's resource arrays.
	 */
	public static class AudioItemBuilder {
		public String url;
		public String title;
		public String description;
		public AudioItemType type;

		public AudioItem build() {
			AudioItem item = new AudioItem();
			item.url = url;
			item.title = title;
			item.description = description;
			item.source = type;
			return item;
		}
	}

	public String url;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public AudioItemType source;

	public AudioItem() {
	}

	/**
	 * An item that stands for no track: empty texts and no source.
	 */
	public static AudioItem empty() {
		AudioItem item = new AudioItem();
		item.url = "";
		item.title = "";
		item.description = "";
		return item;
	}

	/**
	 * The url without surrounding blanks and trailing slashes; "" for null. Callers compare the
	 * results ignoring case.
	 */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return "";
		}
		String result = url.trim();
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Whether both stand for the same track: the same kind of source and the same url once
	 * normalized, ignoring case.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.url == null || b.url == null) {
			return false;
		}
		return a.source == b.source && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	public boolean isCacheable() { return source == AudioItemType.REMOTE_FILE; }

	public boolean isStream() { return source == AudioItemType.REMOTE_FILE || source == AudioItemType.LIVE_STREAM; }

	public boolean isLocalFile() { return source == AudioItemType.LOCAL_FILE; }

	protected AudioItem(Parcel in) {
		url = in.readString();
		title = in.readString();
		description = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		String type = in.readString();
		source = type != null ? AudioItemType.valueOf(type) : null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(source != null ? source.name() : null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
