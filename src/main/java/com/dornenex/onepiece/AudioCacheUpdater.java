package com.dornenex.onepiece;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as DOWNLOADED and pinned in the map of the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one, and saves that file. It works on its worker
 * thread and reports SAVED or ERROR by local broadcast. It is started with
 * startForegroundService, so each start puts it in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String SET_DOWNLOADED_ACTION = "com.dornenex.onepiece.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA = "com.dornenex.onepiece.extra.";
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ((intent == null) || !SET_DOWNLOADED_ACTION.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "ERROR";
		if ((filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0)) {
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename);
					}
					catch (FileNotFoundException e) {
						map = new AudioCacheMap(null);
					}
					AudioCacheService.putCacheMap(filename, map);
				}
				map.setItemFlag(key, true);
				map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
				map.save(this, filename);
				result = "SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.dornenex.onepiece.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "KEY", key);
		if ("SAVED".equals(result)) {
			broadcast.putExtra(EXTRA + "PATH", intent.getStringExtra(EXTRA + "PATH"));
			broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			if (autoplayIntent != null) {
				broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
