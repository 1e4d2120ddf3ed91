package com.dornenex.onepiece;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track (a bundled asset,
 * the download cache's file or the track's URL) is copied into the public folder of that type on
 * external storage, added to the MediaStore and set with RingtoneManager. Answers with the local
 * broadcast RINGTONE_SET, or ERROR when any step fails; both name the sound type and the track.
 */
public class SetRingtoneService extends IntentService {

	private static final String TAG = "SetRingtoneService";

	private static final String PREFIX = "com.dornenex.onepiece.SetRingtoneService.";

	public SetRingtoneService() {

		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		boolean set = false;

		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);

		try {

			set = setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
		}
		catch (IOException | RuntimeException e) {

			Log.w(TAG, "Could not set the sound", e);
		}

		Intent broadcast = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
		broadcast.putExtra(PREFIX + "TITLE", item != null ? item.title : null);

		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {

		String directoryType;

		switch (type) {

			case RingtoneManager.TYPE_RINGTONE:

				directoryType = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:

				directoryType = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:

				directoryType = Environment.DIRECTORY_ALARMS;
				break;
			default:

				return false;
		}

		if (item == null || item.url == null || item.source == null || item.source.isLive()) {

			return false;
		}

		String name = item.isLocalFile() ? new File(item.url).getName() : Uri.parse(item.url).getLastPathSegment();

		if (name == null || name.length() == 0) {

			return false;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)).toLowerCase()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
				saveThroughMediaStore(item, folder, directoryType + "/", name, values) :
				saveToPublicDirectory(item, folder, directoryType, name, values);

		if (uri == null) {

			return false;
		}

		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

		return true;
	}

	/**
	 * From Android 10 the MediaStore owns the shared folders: it takes no file path, so the row is
	 * added by folder and name, kept pending while the track is written through it, and removed
	 * again (with its file) when the copy fails.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	private Uri saveThroughMediaStore(AudioItem item, String folder, String relativePath, String name,
									  ContentValues values) throws IOException {

		ContentResolver resolver = getContentResolver();

		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);

		Uri uri = replaceOrInsert(values, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " +
				MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name);

		if (uri == null) {

			return null;
		}

		boolean written = false;

		try (InputStream in = openTrack(item, folder); OutputStream out = resolver.openOutputStream(uri, "wt")) {

			if (out == null) {

				throw new IOException("No stream for " + uri);
			}

			copy(in, out);
			written = true;
		}
		finally {

			if (!written) {

				resolver.delete(uri, null, null);
			}
		}

		ContentValues done = new ContentValues();
		done.put(MediaStore.MediaColumns.IS_PENDING, 0);
		resolver.update(uri, done, null, null);

		return uri;
	}

	/**
	 * Before Android 10 the track is written to the folder's file, which the MediaStore row then
	 * names. A file left by a failed copy is removed.
	 */
	private Uri saveToPublicDirectory(AudioItem item, String folder, String directoryType, String name,
									  ContentValues values) throws IOException {

		File directory = Environment.getExternalStoragePublicDirectory(directoryType);

		if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {

			return null;
		}

		File file = new File(directory, name);
		boolean written = false;

		try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {

			copy(in, out);
			written = true;
		}
		finally {

			if (!written) {

				file.delete();
			}
		}

		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

		return replaceOrInsert(values, MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
	}

	/**
	 * A row already holding the file is updated, so setting the same track again adds no second
	 * entry.
	 */
	private Uri replaceOrInsert(ContentValues values, String selection, String... selectionArgs) {

		ContentResolver resolver = getContentResolver();
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		Cursor cursor = resolver.query(collection, new String[] { MediaStore.MediaColumns._ID },
				selection, selectionArgs, null);

		if (cursor != null) {

			try {

				if (cursor.moveToFirst()) {

					Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(0));

					resolver.update(uri, values, null, null);

					return uri;
				}
			}
			finally {

				cursor.close();
			}
		}

		return resolver.insert(collection, values);
	}

	/**
	 * A bundled track is read from its asset, a remote one from the download cache when it holds
	 * the file, otherwise from its URL.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {

		if (item.isLocalFile()) {

			return getAssets().open(folder + "/" + item.url);
		}

		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");

		if (cacheMap != null && cacheMap.isInCache(item.url)) {

			return new FileInputStream(cacheMap.getLocalPath(item.url));
		}

		HttpURLConnection connection = (HttpURLConnection)new URL(item.url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);

		int responseCode = connection.getResponseCode();

		if (responseCode != HttpURLConnection.HTTP_OK) {

			connection.disconnect();

			throw new IOException("HTTP " + responseCode + " for " + item.url);
		}

		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {

		byte[] buffer = new byte[8192];
		int count;

		while ((count = in.read(buffer)) != -1) {

			out.write(buffer, 0, count);
		}
	}
}
