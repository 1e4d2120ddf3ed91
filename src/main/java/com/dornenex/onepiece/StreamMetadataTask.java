package com.dornenex.onepiece;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live station's status page, <station>/7.html. Its body, possibly wrapped in HTML tags,
 * is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle";
 * the song title may itself hold commas.
 */
final class StreamMetadataTask extends TrackInfoLoadTask<String> {

	/** The station could not be reached or read. */
	static final int ERROR_CONNECTION = -1;
	/** The station's answer is not a status line. */
	static final int ERROR_UNPARSABLE = -3;

	/** The page is one short line; reading stops here if a station sends more. */
	private static final int MAX_PAGE_CHARS = 8192;

	interface ResultListener {
		void onTrackLoaded(Track track);
		void onError(String station, int error);
	}

	/**
	 * When set, it gets the station's status, or the error code when there is none; the Listener
	 * then hears only of a failure, as Track.empty().
	 */
	ResultListener resultListener;

	private String station;
	private int error;

	StreamMetadataTask(Listener listener) { super(listener); }

	@Override
	protected Track doInBackground(String... stations) {
		station = stations[0];
		String page;
		try {
			HttpURLConnection connection =
					(HttpURLConnection)new URL(new URL(station), "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// A station answers a client that is not a browser with its audio stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
				StringBuilder sb = new StringBuilder();
				char[] buffer = new char[1024];
				int n;
				while (sb.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1) {
					sb.append(buffer, 0, n);
				}
				reader.close();
				page = sb.toString();
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			error = ERROR_CONNECTION;
			return Track.empty();
		}
		Track track = parse(page);
		if (track == null) {
			error = ERROR_UNPARSABLE;
			return Track.empty();
		}
		return track;
	}

	/**
	 * The status in a 7.html body, or null when it is not one: "<body>3,1,7,100,2,128,A, B</body>"
	 * gives 3 current listeners, online, peak 7, max 100, 2 unique, 128 kbit/s and the song "A, B".
	 */
	static Track parse(String page) {
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) return null;
		try {
			Track track = new Track();
			track.currentListeners = Integer.parseInt(values[0].trim());
			track.online = Integer.parseInt(values[1].trim());
			track.peakListeners = Integer.parseInt(values[2].trim());
			track.maxListeners = Integer.parseInt(values[3].trim());
			track.uniqueListeners = Integer.parseInt(values[4].trim());
			track.bitrate = Integer.parseInt(values[5].trim());
			track.songTitle = values[6];
			return track;
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Track track) {
		if (resultListener != null) {
			if (track != Track.empty()) {
				resultListener.onTrackLoaded(track);
				return;
			}
			resultListener.onError(station, error);
		}
		super.onPostExecute(track);
	}
}
