package com.dornenex.onepiece;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Audio461902 binds to it, starts it with the
 * play, pause, stop, previous and next actions and follows it through local broadcasts.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "com.dornenex.onepiece.audio.action.";
	private static final String BROADCAST_PREFIX = "com.dornenex.onepiece.broadcast.";
	private static final String EXTRA_PREFIX = "com.dornenex.onepiece.extra.";

	/**
	 * The running service, for the playlist manager's static hooks. Set in onCreate, cleared in
	 * onDestroy.
	 */
	private static volatile AudioService instance;

	/**
	 * Position in milliseconds at which the next prepared track starts.
	 */
	public int startPosition = 0;

	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared = false;
	private boolean streaming = false;
	private boolean bound = false;
	private AudioItem currentItem;
	private int currentIndex = -1;
	private PlaybackState state = PlaybackState.Stopped;

	// A PLAY request that waits for its playlist to be loaded by the playlist manager.
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private String pendingTitle;

	/**
	 * Called by the playlist manager (on its worker thread) with each playlist it loads. A play
	 * request waiting for that playlist takes it and plays its track.
	 */
	public static void playlistLoaded(final Playlist loaded) {

		mainHandler().post(new Runnable() {

			@Override
			public void run() {

				AudioService service = instance;

				if (service != null && loaded != null && loaded.id != null &&
						loaded.id.equals(service.pendingPlaylistId)) {

					int index = service.pendingIndex;
					String title = service.pendingTitle;

					service.resetPlayback(false);
					service.setPlaylist(loaded);
					service.play(findTrack(loaded, index, title));
				}
			}
		});
	}

	/**
	 * Called by the playlist manager with a playlist it has rebuilt from the bundled arrays. A
	 * play request waiting for that playlist takes it and plays its track, as with a loaded one.
	 */
	public static void playlistExpanded(final Playlist expanded) {

		playlistLoaded(expanded);
	}

	private static Handler mainHandler() {

		return new Handler(Looper.getMainLooper());
	}

	// The index of the track with the given title, preferring the given index.
	private static int findTrack(Playlist list, int index, String title) {

		AudioItem item = list.getItem(index);

		if (title == null || (item != null && title.equals(item.title))) {

			return index;
		}

		for (int i = 0; i < list.size(); i++) {

			AudioItem other = list.getItem(i);

			if (other != null && title.equals(other.title)) {

				return i;
			}
		}

		return index;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {

		bound = true;

		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onRebind(Intent intent) {

		bound = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		bound = false;

		if (state == PlaybackState.Stopped) {

			stopSelf();
		}

		return true;
	}

	@Override
	public void onDestroy() {

		releasePlayer();

		if (instance == this) {

			instance = null;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent != null ? intent.getAction() : null;

		if (getPlayAction().equals(action)) {

			onPlayIntent(intent);
		}
		else if (getPauseAction().equals(action)) {

			pause();
		}
		else if (getStopAction().equals(action)) {

			stop();
		}
		else if (getPrevAction().equals(action)) {

			if (playlist != null && playlist.previous()) {

				startTrack(playlist.getCurrentIndex());
			}
		}
		else if (getNextAction().equals(action)) {

			if (playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL)) {

				startTrack(playlist.getCurrentIndex());
			}
		}

		return START_NOT_STICKY;
	}

	// A PLAY for another playlist than the one held first has that playlist loaded.
	private void onPlayIntent(Intent intent) {

		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {

			if (loadIntent != null) {

				pendingPlaylistId = playlistId;
				pendingIndex = index;
				pendingTitle = title;

				try {

					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e) {

					resetPlayback(false);
				}
			}

			return;
		}

		if (playlist != null) {

			index = findTrack(playlist, index, title);
		}

		play(index);
	}

	/**
	 * Plays the track at index, or the first one when the index is not valid. When that track is
	 * already loaded it resumes it if paused and otherwise lets it go on.
	 */
	private void play(int index) {

		if (playlist == null || playlist.size() == 0) {

			return;
		}

		if (!playlist.isValidIndex(index)) {

			index = 0;
		}

		if (player != null && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {

			if (state == PlaybackState.Paused) {

				if (prepared) {

					player.start();
					setState(PlaybackState.Playing);
				}
				else {

					setState(PlaybackState.Preparing);
				}
			}

			return;
		}

		playlist.setCurrentIndex(index);

		startTrack(index);
	}

	// Loads the track at index into a new player and prepares it; onPrepared starts it.
	private void startTrack(int index) {

		releasePlayer();

		AudioItem item = playlist.getItem(index);

		if (item == null) {

			stop();
			return;
		}

		currentItem = item;

		if (index != currentIndex) {

			currentIndex = index;
			sendBroadcast("TRACK_CHANGED", null, null);
		}

		streaming = false;
		setState(PlaybackState.Preparing);
		sendBroadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getTitle());

		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);

		try {

			if (item.isLocalFile()) {

				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);

				try {

					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally {

					fd.close();
				}
			}
			else {

				AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");

				if (cacheMap != null && cacheMap.isInCache(item.url)) {

					player.setDataSource(cacheMap.getLocalPath(item.url));
				}
				else {

					player.setDataSource(item.url);
					streaming = true;
				}
			}

			player.prepareAsync();
		}
		catch (IOException e) {

			fail();
		}
	}

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {

			prepared = true;

			if (startPosition > 0) {

				mp.seekTo(startPosition);
			}

			startPosition = 0;

			// A pause that came while preparing keeps the track paused.
			if (state == PlaybackState.Preparing) {

				mp.start();
				setState(PlaybackState.Playing);
			}
		}
	};

	// ONE_TRACK plays the track again, ALL_TRACKS goes on round the list, OFF stops after the last.
	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {

			if (playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.TRACK_ENDED)) {

				startTrack(playlist.getCurrentIndex());
			}
			else {

				stop();
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {

			fail();

			return true;
		}
	};

	// The track cannot be played: playback stops and the screen is told why.
	private void fail() {

		String title = getTitle();

		stop();

		sendBroadcast("ERROR", "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
	}

	private void pause() {

		if (state == PlaybackState.Playing) {

			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (state == PlaybackState.Preparing) {

			setState(PlaybackState.Paused);
		}
	}

	private void stop() {

		releasePlayer();

		currentItem = null;
		streaming = false;

		setState(PlaybackState.Stopped);
		sendBroadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "");

		if (!bound) {

			stopSelf();
		}
	}

	private void releasePlayer() {

		if (player != null) {

			player.release();
			player = null;
		}

		prepared = false;
	}

	private void setState(PlaybackState newState) {

		state = newState;

		if (playlist != null) {

			playlist.playerState = newState;
		}

		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendBroadcast(String name, String extra, Object value) {

		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (value instanceof Integer) {

			intent.putExtra(EXTRA_PREFIX + extra, (Integer)value);
		}
		else if (value != null) {

			intent.putExtra(EXTRA_PREFIX + extra, value.toString());
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Drops a play request that waits for a playlist to load, and with stopPlayer also stops the
	 * current track.
	 */
	public void resetPlayback(boolean stopPlayer) {

		pendingPlaylistId = null;
		pendingIndex = -1;
		pendingTitle = null;

		if (stopPlayer) {

			stop();
		}
	}

	public void seekTo(int position) {

		if (prepared) {

			player.seekTo(position);
			sendBroadcast("POSITION_CHANGED", "SEEK_POSITION", position);
		}
		else if (hasTrack()) {

			startPosition = position;
		}
	}

	public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }
	public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }
	public String getStopAction() { return ACTION_PREFIX + "STOP"; }
	public String getPrevAction() { return ACTION_PREFIX + "PREV"; }
	public String getNextAction() { return ACTION_PREFIX + "NEXT"; }

	public Playlist getPlaylist() { return playlist; }

	/**
	 * The playlist to play from; it takes over the player's state.
	 */
	public void setPlaylist(Playlist playlist) {

		this.playlist = playlist;

		if (playlist != null) {

			playlist.playerState = state;
		}
	}


	public AudioItem getCurrentItem() { return currentItem; }
	public PlaybackState getPlaybackState() { return state; }
	public boolean isPlaying() { return state == PlaybackState.Playing; }
	public boolean isPaused() { return state == PlaybackState.Paused; }
	public boolean isPreparing() { return state == PlaybackState.Preparing; }
	public boolean isStreaming() { return streaming && state == PlaybackState.Playing; }
	public boolean hasTrack() { return currentItem != null; }

	/**
	 * The current track's title, or its URL when it has none; empty with no track.
	 */
	public String getTitle() {

		if (currentItem == null) {

			return "";
		}

		return currentItem.title != null && currentItem.title.length() > 0 ?
				currentItem.title : currentItem.url;
	}

	public int getPosition() {

		if (prepared) {

			return player.getCurrentPosition();
		}

		return hasTrack() ? startPosition : -1;
	}

	public int getDuration() {

		return prepared ? player.getDuration() : -1;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {

		if (playlist != null) {

			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {

		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {

		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
