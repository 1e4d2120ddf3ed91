package com.dornenex.onepiece;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the app file FILENAME on its worker thread, publishes it with
 * AudioCacheService.putCacheMap and reports LOADED, FILE_NOT_FOUND or ERROR by local
 * broadcast, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	private static final String FILENAME_EXTRA = "com.dornenex.onepiece.extra.FILENAME";
	private static final String MERGE_AND_DELETE_EXTRA = "com.dornenex.onepiece.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(FILENAME_EXTRA);
		String result = "ERROR";
		if ((filename != null) && (filename.length() > 0)) {
			try {
				AudioCacheMap map = AudioCacheMap.load(this, filename);
				// Published before LOADED, because the receiver takes the map from there.
				AudioCacheService.putCacheMap(filename, map);
				result = "LOADED";
			}
			catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.dornenex.onepiece.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_EXTRA, filename);
		broadcast.putExtra(MERGE_AND_DELETE_EXTRA, intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
