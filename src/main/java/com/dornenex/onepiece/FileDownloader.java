package com.dornenex.onepiece;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on its worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR by local broadcast. A CANCEL
 * request stops the downloads of its FROM_URI that were requested before it.
 */
public class FileDownloader extends IntentService {

	private static final String CANCEL_ACTION = "com.dornenex.onepiece.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.dornenex.onepiece.FileDownloader.broadcast.";
	private static final String EXTRA = "com.dornenex.onepiece.extra.";

	/**
	 * The TIMESTAMP of the last CANCEL for each FROM_URI. A request with a TIMESTAMP not after it
	 * is cancelled.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	/**
	 * The request being downloaded. Its one final broadcast is sent by whoever takes it from here
	 * first: the worker when the download ends, or a CANCEL, which does not wait for a read that
	 * a stalled server keeps blocked.
	 */
	private final AtomicReference<Intent> running = new AtomicReference<Intent>();

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because IntentService queues intents, so a CANCEL in onHandleIntent would
		// only run after the download it is meant to stop. The intent is still passed to super.
		if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (uri != null) {
				cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
				Intent request = running.get();
				if ((request != null) && isCancelled(request)) {
					finish(request, reply("CANCELLED", request));
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ((intent == null) || CANCEL_ACTION.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");

		if ((fromUri == null) || (fromUri.length() == 0) || (toPath == null) || (toPath.length() == 0)) {
			broadcastManager.sendBroadcast(error(intent, "No file to download"));
			return;
		}
		File file = new File(toPath);
		// A download is renamed into place only once complete, so an existing file is complete.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			broadcastManager.sendBroadcast(reply("DOWNLOADED", intent));
			return;
		}
		if (isCancelled(intent)) {
			broadcastManager.sendBroadcast(reply("CANCELLED", intent));
			return;
		}
		running.set(intent);
		broadcastManager.sendBroadcast(reply("DOWNLOADING", intent));

		File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				finish(intent, error(intent, "HTTP " + code + " " + connection.getResponseMessage()));
				return;
			}
			String type = connection.getContentType();
			String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if ((unacceptable != null) && unacceptable.contains(mimeType)) {
				finish(intent, error(intent, "Unacceptable content type " + mimeType));
				return;
			}

			long totalBytes = connection.getContentLength();
			long bytes = 0;
			File folder = file.getParentFile();
			if (folder != null) {
				folder.mkdirs();
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				long lastProgressTime = System.currentTimeMillis();
				int n;
				while (!isCancelled(intent) && ((n = in.read(buffer)) != -1)) {
					out.write(buffer, 0, n);
					bytes += n;
					// At most four PROGRESS broadcasts a second, and one at the end.
					if (System.currentTimeMillis() - lastProgressTime >= 250) {
						lastProgressTime = System.currentTimeMillis();
						broadcastManager.sendBroadcast(progress(intent, bytes, totalBytes));
					}
				}
			}
			finally {
				out.close();
				in.close();
			}

			if (isCancelled(intent)) {
				finish(intent, reply("CANCELLED", intent));
			}
			else if ((totalBytes >= 0) && (bytes != totalBytes)) {
				finish(intent, error(intent, "Incomplete download: " + bytes + " of " + totalBytes + " bytes"));
			}
			else {
				broadcastManager.sendBroadcast(progress(intent, bytes, bytes));
				// Taken first, so a CANCEL that came too late leaves no file behind.
				if (running.compareAndSet(intent, null)) {
					file.delete();
					broadcastManager.sendBroadcast(partFile.renameTo(file) ?
							reply("DOWNLOADED", intent) : error(intent, "Unable to write " + toPath));
				}
			}
		}
		catch (IOException | RuntimeException e) {
			finish(intent, isCancelled(intent) ? reply("CANCELLED", intent) : error(intent, e.toString()));
		}
		finally {
			running.compareAndSet(intent, null);
			if (connection != null) {
				connection.disconnect();
			}
			partFile.delete();
		}
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		return (cancelTime != null) && (request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime);
	}

	/**
	 * Sends the final broadcast of the running request, unless it was already sent.
	 */
	private void finish(Intent request, Intent broadcast) {
		if (running.compareAndSet(request, null)) {
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private Intent progress(Intent request, long bytes, long totalBytes) {
		Intent broadcast = reply("PROGRESS", request);
		broadcast.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
		broadcast.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
		return broadcast;
	}

	private Intent error(Intent request, String message) {
		Intent broadcast = reply("ERROR", request);
		broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
		return broadcast;
	}

	/**
	 * A broadcast that echoes the request's FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT and
	 * AUDIO_CACHE_FILENAME.
	 */
	private Intent reply(String what, Intent request) {
		Intent broadcast = new Intent(BROADCAST + what);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		broadcast.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
		if (autoplayIntent != null) {
			broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
		}
		broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return broadcast;
	}
}
