/*
 * Background service that loads, expands and saves a playlist, handling one intent at a time on
 * its worker thread. Each step records a status in private SharedPreferences, so the static
 * helpers can query progress from elsewhere. Results go out as local broadcasts. The static
 * currentPlaylist links the actions: LOAD or EXPAND replaces it on success, and EXPAND and SAVE
 * read it, so one of the first two must run before the others. CANCEL is acted on in
 * onStartCommand, on the main thread, so it can reach work already running.
 */
package com.dornenex.onepiece;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461902_PlaylistManager extends IntentService {

	/**
	 * A max age of 0 turns the staleness check off, because loadPlaylist only compares ages when
	 * maxAge is positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dornenex.onepiece.Audio461902.PlaylistManager.action.LOAD", null, context, Audio461902_PlaylistManager.class);
		intent.putExtra("com.dornenex.onepiece.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dornenex.onepiece.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getPackagePrefix() { return "com.dornenex.onepiece.Audio461902.PlaylistManager."; }

	/**
	 * Returns UNKNOWN until setStatus has stored a value; the stored enum name is mapped back with
	 * valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dornenex.onepiece.Audio461902.PlaylistManager",
															   Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance and is shared between intents and
	 * with callers of the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile Playlist.FileTask loadTask;

	public Audio461902_PlaylistManager() { super("Audio461902_PlaylistManager"); }

	/**
	 * The time is taken before reading so the age compares against the file's savedAt. With maxAge
	 * 86400000 and a file saved two days earlier, the age of 172800000 is too old, so the status
	 * is STALE and null is returned. A negative age also counts as stale. A cancelled or failed
	 * read returns null and leaves the status set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loadTask = new Playlist.FileTask();
		if (loadTask != null) {
			try {
				long timeNow = System.currentTimeMillis();
				loadTask.read(this, filename);
				if (!loadTask.isCancelled() && loadTask.state != Playlist.FileTask.State.ERROR) {
					long ageMillis = timeNow - loadTask.savedAt;
					if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = new Playlist(loadTask, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.playlistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Writes the playlist to app-private storage. An empty playlist or filename, or any
	 * IOException from writing or closing, ends in ERROR_SAVING and an error broadcast. Success
	 * sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.FileTask(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.state = Playlist.FileTask.State.RUNNING;
				DataOutputStream out = null;
				try {
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					loadTask.write(out);
					loadTask.state = Playlist.FileTask.State.DONE;
				}
				catch(IOException ioe) {
					loadTask.state = Playlist.FileTask.State.ERROR;
					throw ioe;
				}
				finally {
					if (out != null) {
						try {
							out.flush();
							out.close();
						}
						catch(IOException ioe) {
							throw ioe;
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.dornenex.onepiece.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here skips the error tail below, which every failed path reaches.
				return;
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the instance field for the broadcasts and commits synchronously, so readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.dornenex.onepiece.Audio461902.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers set the status first. Filename and playlist id are
	 * added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dornenex.onepiece.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.dornenex.onepiece.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.dornenex.onepiece.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * onHandleIntent may still be busy with an earlier intent, so CANCEL marks the running tasks
	 * here. It is still handed to super, which queues it so it later reaches onHandleIntent, where
	 * it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ( "com.dornenex.onepiece.Audio461902.PlaylistManager.action.CANCEL".equals(action) ) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.FileTask.State.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is cancelled, but not while the status is SAVING, so a write
		// in progress is left to run.
		if (status != PlaylistStatus.SAVING
			&& loadTask != null && (loadTask.state == Playlist.FileTask.State.PENDING || loadTask.state == Playlist.FileTask.State.RUNNING)) {
			loadTask.state = Playlist.FileTask.State.CANCELLED;
		}
		if (expandTask != null
			&& (expandTask.buildState == Playlist.PlaylistBuilder.PlaylistBuildState.PENDING
				|| expandTask.buildState == Playlist.PlaylistBuilder.PlaylistBuildState.RUNNING) ) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ( "com.dornenex.onepiece.Audio461902.PlaylistManager.action.LOAD".equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dornenex.onepiece.PlaylistManager.extra.FILENAME");
				// A LOAD intent without the extra uses a one-day maximum age.
				final long maxAge = intent.getLongExtra("com.dornenex.onepiece.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
					// even if a playlist came back.
					if ( cancelled
						 || (loadTask != null && loadTask.isCancelled())
						 || (expandTask != null && expandTask.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The status sent tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// for a cancelled or failed read.
						Intent broadcast = new Intent();
						broadcast.setAction("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.dornenex.onepiece.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.dornenex.onepiece.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers can fetch it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.dornenex.onepiece.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.dornenex.onepiece.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if ( "com.dornenex.onepiece.Audio461902.PlaylistManager.action.EXPAND".equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist from an earlier LOAD or setCurrentPlaylist; with
				// none it reports ERROR_EXPANDING.
				Playlist source = currentPlaylist;
				Playlist expandedPlaylist = null;
				String id = null;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					id = source.id;
					String newFilename = intent.getStringExtra("com.dornenex.onepiece.PlaylistManager.extra.FILENAME");
					// A missing filename passes the empty check, so with the flag set savePlaylist
					// then fails with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(newFilename)
												 && intent.getBooleanExtra("com.dornenex.onepiece.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							expandTask = new Playlist.PlaylistBuilder(source.id, source.title);
							if (expandTask != null) {
								// The four string arrays come from resource ids passed as extras,
								// defaulting to 0.
								int filesResId = intent.getIntExtra("com.dornenex.onepiece.PlaylistManager.extra.FILES_RES_ID", 0);
								int titlesResId = intent.getIntExtra("com.dornenex.onepiece.PlaylistManager.extra.TITLES_RES_ID", 0);
								int descsResId = intent.getIntExtra("com.dornenex.onepiece.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
								int typesResId = intent.getIntExtra("com.dornenex.onepiece.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descsArray = res.getStringArray(descsResId);
								String[] typesArray = res.getStringArray(typesResId);
								// Playback state is copied so the expanded playlist resumes at the
								// same track, and the path so it keeps its asset folder.
								expandTask.currentIndex = source.currentIndex;
								expandTask.shuffleMode = source.shuffleMode;
								expandTask.repeatMode = source.repeatMode;
								expandTask.path = source.path;
								expandedPlaylist = expandTask.addTracks(filesArray, titlesArray, descsArray, typesArray)
																	.build();
							}
						}
					}
					// Builder cancellation takes priority over a null result when choosing what to
					// report.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(expandedPlaylist);
						Intent broadcast = new Intent();
						broadcast.setAction("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.dornenex.onepiece.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						// Saving runs on the same worker thread after the EXPANDED broadcast, so
						// the status moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, newFilename);
						}
					}
				}
			}
			else if ( "com.dornenex.onepiece.Audio461902.PlaylistManager.action.SAVE".equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dornenex.onepiece.PlaylistManager.extra.FILENAME"));
			}
			else if ( "com.dornenex.onepiece.Audio461902.PlaylistManager.action.CANCEL".equals(action) ) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

}
