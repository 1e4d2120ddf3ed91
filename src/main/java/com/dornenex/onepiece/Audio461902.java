/*
 * Shows one audio playlist as a scrolling list with transport controls, and drives playback and
 * downloads through two bound services. The playlist is either built from four parallel resource
 * arrays or loaded and expanded by Audio461902_PlaylistManager, whose results arrive as local
 * broadcasts; each new playlist goes to the audio service, the list adapter and a background
 * cache-state pass. onStart binds both services and registers three receivers, onStop releases
 * them, and the service fields stay null until the connection callbacks fill them. Shuffle and
 * repeat modes persist in a named preferences file; list scroll and player state in the activity's
 * own preferences.
 */
package com.dornenex.onepiece;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dornenex.onepiece.AudioService.PlaybackState;
import com.dornenex.onepiece.CacheItem.CacheState;
import com.dornenex.onepiece.Playlist.PlaylistSource;
import com.dornenex.onepiece.Playlist.RepeatMode;
import com.dornenex.onepiece.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio461902 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Context-menu group ids. onCreateContextMenu adds every entry with one of these as its group
	 * and the track position as its item id, and onContextItemSelected switches on the group and
	 * reads the position back from the item id, so these values must stay distinct from each
	 * other.
	 */
	final static int RINGTONE_MENU_ID =				1;
	final static int NOTIFICATION_MENU_ID =			2;
	final static int ALARM_MENU_ID =				3;
	final static int SHARE_MENU_ID =				4;
	final static int PLAY_TRACK_MENU_ID =			11;
	final static int CACHE_TRACK_MENU_ID =			12;
	final static int CANCEL_CACHE_MENU_ID =			13;
	final static int GOTO_MENU_ID =					14;
	final static int HIGHLIGHT_MENU_ID =			15;
	final static int PAUSE_MENU_ID =				16;
	final static int STOP_MENU_ID =					17;
	final static int REWIND_MENU_ID = 				18;
	final static int DELETE_MENU_ID =				19;
	final static int TRACK_INFO_MENU_ID =			6;

	/**
	 * Each of these serves as the pending sound type and as the runtime-permission request code,
	 * so onRequestPermissionsResult can tell from the code alone which RingtoneManager type to
	 * apply: 1 is ringtone, 2 notification, 3 alarm.
	 */
	private final static int REQUEST_AUTHORIZE_RINGTONE = 			1;
	private final static int REQUEST_AUTHORIZE_NOTIFICATION = 		2;
	private final static int REQUEST_AUTHORIZE_ALARM = 				3;

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * sound request held in pendingPermissionType and pendingTrackIndex.
	 */
	private final static int REQUEST_AUTHORIZE_WRITE_SETTINGS = 	50;

	/**
	 * KEY_LIST_INDEX, KEY_PLAYER_STATE and KEY_CURRENT_TRACK go to the activity's own preferences
	 * in savePlaybackState; PLAYLIST_MODE and REPEAT_MODE go to the named file from
	 * getAppPreferences and hold enum names read back with valueOf.
	 */
	private final static String KEY_LIST_INDEX = 				"listIndex";
	private final static String PLAYLIST_MODE = 				"PLAYLIST_MODE";
	private final static String REPEAT_MODE = 					"REPEAT_MODE";
	private final static String KEY_PLAYER_STATE = 				"playerState";
	private final static String KEY_CURRENT_TRACK = 			"currentTrack";

	/**
	 * Name of the preferences file that holds the shuffle and repeat modes, shared by
	 * getShuffleMode, getRepeatMode and their setters.
	 */
	private final static String PREFERENCES_FILENAME =			"com.dornenex.onepiece.AudioActivity";

	/**
	 * Bundle keys that carry the track-info dialog, the refresh flags and the status text across
	 * activity recreation; onSaveInstanceState writes them and onCreate reads them back.
	 */
	private static final String SHOWING_TRACK_INFO =			"ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML = 				"LastBad7Html";
	private static final String TRACK_INFO_TITLE = 				"TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = 				"TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = 			"TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = 				"TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = 			"TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = 		"TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY =			"TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO = 			"GettingTrackInfo";
	private static final String REFRESH_ACTION_VISIBLE =		"StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION =			"NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE =		"PlaylistIsExpandable";
	private static final String STATUS_TEXT =					"StatusText";

	private static boolean sharedFlag = true;

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on external
	 * storage and with what the audio service is currently doing. It returns a Boolean saying
	 * whether any entry changed, and only then does onPostExecute repaint the list.
	 */
	final class UpdateCacheTask extends AsyncTask {

		/**
		 * Set by startCacheSync before execute; every input the task reads, from the playlist to
		 * both services, is reached through this reference.
		 */
		Audio461902 activity;

		@Override
		protected final Object doInBackground(Object... params) {

			boolean cacheStateChanged = false;

			// With no playlist or no cache service there is nothing to reconcile; the boxed false
			// keeps the Boolean cast in onPostExecute valid.
			if (activity.playlist == null || activity.audioCacheService == null) {

				return cacheStateChanged;
			}

			String externalStorageState = Environment.getExternalStorageState();

			// A read-only mount still counts, because the pass only checks whether cached files
			// exist and never writes to them.
			boolean externalStorageAvailable =
					Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

			// On Wi-Fi, entries still QUEUED are downloaded during this pass instead of being left
			// waiting.
			boolean preferDownloadOverStreaming = NetworkUtils.isOnWifi();

			boolean itemIsCurrent = false;

			if (activity.audioService != null) {

				// itemIsCurrent is true only when the service is on this same playlist; when it is
				// false the playback-state step at the end of the loop is skipped for every item.
				itemIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());

				AudioItem currentItem = itemIsCurrent ?
						activity.audioService.getCurrentItem() : AudioItem.empty();

				int playlistSize = activity.playlist.size();

				for (int i = 0; i < playlistSize; i++) {

					if (isCancelled()) break;

					AudioItem item = activity.playlist.getItem(i);

					if (item == null) continue;

					String url = item.url;

					boolean itemIsSame = false;

					// URLs are compared after normalizeUrl and without regard to case, so two
					// spellings of the same address both mark the row the service is playing.
					if (currentItem != null && item.url != null && currentItem.url != null &&
							AudioItem.normalizeUrl(item.url).equalsIgnoreCase(
							AudioItem.normalizeUrl(currentItem.url))) {

						itemIsSame = true;
					}

					if (activity.audioCacheService.hasItem(url)) {

						CacheItem cacheItem = activity.audioCacheService.getItem(url);

						// A flagged entry whose file cannot be found has its flag cleared. A
						// DOWNLOADED entry without the flag gets it set when the file exists, or
						// drops back to NONE when it does not.
						if (cacheItem.pinned) {

							boolean localFileExists = false;
							// The file checked is the one getLocalPath builds from localPath. With
							// storage unmounted or an empty localPath, localFileExists stays
							// false, so the entry is treated as missing its file.
							if (externalStorageAvailable && activity.audioCacheService != null &&
									cacheItem.localPath != null && cacheItem.localPath.length() > 0) {

								File cachedFile = new File(
										activity.audioCacheService.getLocalPath(cacheItem.localPath));

								localFileExists = cachedFile.exists();
							}

							if (!localFileExists) {

								activity.audioCacheService.setItemFlag(url, false);
								cacheStateChanged = true;
							}
						}
						else if (cacheItem.state == CacheState.DOWNLOADED) {

							boolean localFileExists = false;
							if (externalStorageAvailable && activity.audioCacheService != null &&
									cacheItem.localPath != null && cacheItem.localPath.length() > 0) {

								File cachedFile = new File(
										activity.audioCacheService.getLocalPath(cacheItem.localPath));

								localFileExists = cachedFile.exists();
							}

							if (localFileExists) {

								activity.audioCacheService.setItemFlag(url, true);
							}
							else {

								activity.audioCacheService.setItemStatus(url, CacheState.NONE);
							}

							// Both outcomes rewrite the entry, so the list needs repainting either
							// way.
							cacheStateChanged = true;
						}

						CacheState cacheState = cacheItem.state;

						// Only cacheable, non-live items are downloaded; a live source stays
						// queued.
						if (preferDownloadOverStreaming && cacheState == CacheState.QUEUED) {

							if (item.isCacheable() && !item.source.isLive()) {

								activity.audioCacheService.download(item.url);
							}
						}
						else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {

							// A PLAYING or STREAMING mark on any row other than the service's
							// current item is reset to STOPPED, so at most one row shows as
							// active.
							if (!itemIsCurrent || !itemIsSame) {

								activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
								cacheStateChanged = true;
							}
						}
					}

					// Only the item the service is on, within this playlist, takes its state from
					// the service below.
					if (!itemIsCurrent || !itemIsSame) {

						continue;
					}

					// Playing and streaming maps to STREAMING, playing otherwise to PLAYING,
					// paused to PAUSED; any other service state leaves the entry as it is and,
					// through the continue, does not count as a change.
					if (activity.audioService.isPlaying()) {

						if (activity.audioService.isStreaming()) {

							activity.audioCacheService.setItemStatus(url, CacheState.STREAMING);
						}
						else {

							activity.audioCacheService.setItemStatus(url, CacheState.PLAYING);
						}
					}
					else if (activity.audioService.isPaused()) {

						activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
					}
					else {

						continue;
					}

					cacheStateChanged = true;
				}
			}
			else {

				// Without a bound audio service only the file checks run and no playback state is
				// written.
				int playlistSize = activity.playlist.size();

				for (int i = 0; i < playlistSize; i++) {

					if (isCancelled()) break;

					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;

					String url = item.url;

					// Items that have no cache entry are skipped here; in the loop above they
					// still went on to the playback-state step.
					if (activity.audioCacheService.hasItem(url) == false) continue;

					CacheItem cacheItem = activity.audioCacheService.getItem(url);

					if (cacheItem.pinned) {

						boolean localFileExists = false;
						if (externalStorageAvailable && activity.audioCacheService != null &&
								cacheItem.localPath != null && cacheItem.localPath.length() > 0) {

							File cachedFile = new File(
									activity.audioCacheService.getLocalPath(cacheItem.localPath));

							localFileExists = cachedFile.exists();
						}

						if (!localFileExists) {

							activity.audioCacheService.setItemFlag(url, false);
							cacheStateChanged = true;
						}
					}
					else if (cacheItem.state == CacheState.DOWNLOADED) {

						boolean localFileExists = false;
						if (externalStorageAvailable && activity.audioCacheService != null &&
								cacheItem.localPath != null && cacheItem.localPath.length() > 0) {

							File cachedFile = new File(
									activity.audioCacheService.getLocalPath(cacheItem.localPath));

							localFileExists = cachedFile.exists();
						}

						if (localFileExists) {

							activity.audioCacheService.setItemFlag(url, true);
						}
						else {

							activity.audioCacheService.setItemStatus(url, CacheState.NONE);
						}

						cacheStateChanged = true;
					}
				}
			}

			return cacheStateChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {

			// onStop cancels the task, and a cancelled pass must not touch the list of a stopped
			// activity.
			if (isCancelled()) {

				return;
			}

			// The Boolean returned by doInBackground; the adapter is asked to redraw only when
			// some entry changed.
			Boolean cacheStateChangedFlag = (Boolean)result;

			if (cacheStateChangedFlag && activity.recyclerView != null) {

				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * The most recent pass started by startCacheSync; onStop cancels it and drops the reference.
	 */
	private UpdateCacheTask cacheSyncTask;

	protected LinearLayoutManager layoutManager;

	/**
	 * Shared by all instances; isParentReachable asks it whether this activity carries the
	 * material theme.
	 */
	private static AndromoActivity.ThemeChecker themeChecker =
			new AndromoActivity.ThemeChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		return Audio461902.EVENT_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio461902_activity_title);
	}

	/**
	 * Inflated when DIALOG_TRACK_INFO is first created; setTrackInfoViews fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the track-info dialog, saved across recreation and reapplied once the
	 * description text is laid out; showTrackInfo resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * Contents of the track-info dialog. showTrackInfo sets them, setTrackInfoViews shows them,
	 * and the bundle carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * pendingItem is the track whose info is being fetched; it is set before
	 * DIALOG_GETTING_TRACK_INFO is shown and read by onPrepareDialog. pendingTask is the running
	 * metadata task, cancelled when that dialog is cancelled or the activity is destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoLoadTask pendingTask;

	/**
	 * True from showTrackInfo until the dialog's OK button or a cancel; setTrackInfoViews fills
	 * the views only while it is set.
	 */
	boolean showingTrackInfo;

    /**
     * URL of the last live stream whose metadata lookup gave nothing. isNewUrl compares against
     * it, so asking again for that stream shows empty info without a new lookup. volatile makes a
     * write from one thread visible to the others.
     */
    volatile String lastFailedUrl;

    /**
     * True when a saved playlist exists; it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
	/**
	 * When set, updateListAdapter and onServiceConnected play the first track and then clear it;
	 * onCreate starts it as false.
	 */
	private boolean autoPlayPending;

	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	protected RecyclerView recyclerView;

	/**
	 * The refresh menu entry exists only while refreshNeeded is true. refreshInProgress records a
	 * spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu can show
	 * the spinner once the menu is built.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean refreshNeeded;

	private Playlist playlist;

	private PendingLoadTask pendingLoad;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means no default text chosen yet; onCreate picks it once, and sharing falls back to
	 * DefaultTextProvider's text at this index.
	 */
	int defaultTextIndex = -1;

	/**
	 * Remember a set-as-sound request while the user passes through permission dialogs or the
	 * settings screen; -1 means none, and each path that finishes or abandons the request puts
	 * both back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so the shuffle and repeat messages replace each other's text.
	 */
	private Toast toast = null;

    /**
     * Tints for the controls, holding a fixed start value until applyToolbarTint sets them; icons
     * of active shuffle or repeat modes use primaryColor and inactive ones secondaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

	/**
	 * Choose which context-menu and options-menu entries appear; each is checked again when its
	 * entry is selected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private AudioService audioService;

	/**
	 * serviceBound turns true once onServiceConnected runs. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop can release a binding that
	 * has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Mirrors whatever setTrackTitle last showed; comparing it with the no_track string decides
	 * whether a new title may overwrite it.
	 */
	private String statusText;

	/**
	 * Despite its name, toggles the visibility of the current-time view while playback is paused.
	 */
	private boolean titleBlinkOn = false;

	private SeekBar seekBar;

	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Handles the audio service's broadcasts and ignores all of them unless the service is playing
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (isPlayingThisPlaylist() == false) {

				return;
			}

			if ("com.dornenex.onepiece.broadcast.STATE_CHANGED".equals(action)) {

				String stateName =
						intent.getStringExtra("com.dornenex.onepiece.extra.STATE");

				// valueOf throws if the STATE extra is missing or names no PlaybackState.
				PlaybackState state = PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing shows the new track's title and the pause button and puts the
					// position back to 0:00; Playing lets refreshPlaybackUi read duration and
					// position and start the one-second updater.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused shows the play button and starts blinking the elapsed time.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					case Stopped:
						// onStop clears seekBar, so it may have to be looked up again here.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// A track name is blanked on stop, but the no_track text stays on screen.
						if (statusText != null &&
								statusText.equals(getString(R.string.no_track)) == false) {

							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Each state change repaints the list so the rows show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dornenex.onepiece.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {

					// The position is in the same units as the seek bar's maximum, which
					// refreshPlaybackUi takes from getDuration; TimeFormatter turns it into the
					// elapsed-time text.
					int position = intent.getIntExtra("com.dornenex.onepiece.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dornenex.onepiece.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.dornenex.onepiece.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string. While the service is stopped, a
				// non-empty text is blanked unless the title already reads no_track: stopped with
				// "Song A" showing, an incoming "Song B" yields "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {

					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == PlaybackState.Stopped) {

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.dornenex.onepiece.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.dornenex.onepiece.broadcast.ERROR".equals(action)) {

				// A null message leaves the current title in place.
				String errorMessage = intent.getStringExtra("com.dornenex.onepiece.extra.ERROR_MESSAGE");

				if (errorMessage != null) {

					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles results from Audio461902_PlaylistManager: a loaded or expanded playlist replaces the
	 * current one, a failed load starts an expand, and expand errors stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced, so it compares the service's playlist with
				// the old one; a service with no playlist counts as current.
				boolean itemIsCurrent = false;

				if (audioService != null) {

					itemIsCurrent =
							audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
				}

				// Modes are read from preferences before the new playlist is taken and then
				// written onto it, so the user's choice overrides whatever the loaded file holds.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio461902_PlaylistManager.getCurrentPlaylist();

				if (p != null) {

					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateListAdapter();

					updateShuffleIcon(getShuffleMode());

					updateRepeatIcon(getRepeatMode());

					startCacheSync();

					// Only the LOADED path saves here; the expand request itself asks the manager
					// to save afterwards.
					savePlaylist();

					if (itemIsCurrent) {

						audioService.setPlaylist(playlist);

						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == PlaybackState.Paused) {

						startTitleBlink();
					}
				}
			}
			else if ("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable saved playlist, so it is rebuilt from the resource arrays and the
				// refresh spinner is shown.
				expandPlaylist();
			}
			else if ("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean itemIsCurrent = false;

				if (audioService != null) {

					itemIsCurrent =
							audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio461902_PlaylistManager.getCurrentPlaylist();

				if (p != null) {

					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateListAdapter();

					updateShuffleIcon(getShuffleMode());

					updateRepeatIcon(getRepeatMode());

					startCacheSync();

					if (itemIsCurrent) {

						audioService.setPlaylist(playlist);

						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when the manager offered no playlist.
				hideRefreshProgress();
			}
			else if ("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The STATUS extra holds a PlaylistStatus name; valueOf throws on an unknown name,
				// and only ERROR_EXPANDING needs action, which is stopping the spinner.
				String status = intent.getStringExtra("com.dornenex.onepiece.PlaylistManager.extra.STATUS");
				if (status == null) return;

				switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:

						hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService == null || newPlaylist == null) {

			return;
		}

		// same ends up true when the activity's playlist is the service's object or equals it in
		// all ten fields; otherwise the service's current track is looked up in newPlaylist, and a
		// newPlaylist that does not match the service's returns without being handed over at all.
		Playlist audioServicePlaylist = audioService.getPlaylist();

		if (audioServicePlaylist != null) {

			Playlist.ensureLoaded();

			Playlist current = playlist;

			boolean same = true;

			if (current != audioServicePlaylist) {

				if (current != null) {

					if (!ObjectUtils.equal(audioServicePlaylist.path, current.path)
							|| !ObjectUtils.equal(audioServicePlaylist.id, current.id)
							|| !ObjectUtils.equal(audioServicePlaylist.source, current.source)
							|| !ObjectUtils.equal(audioServicePlaylist.folder, current.folder)
							|| !ObjectUtils.equal(audioServicePlaylist.shuffleMode, current.shuffleMode)
							|| !ObjectUtils.equal(audioServicePlaylist.timestamp, current.timestamp)
							|| !ObjectUtils.equal(audioServicePlaylist.repeatMode, current.repeatMode)
							|| !ObjectUtils.equal(audioServicePlaylist.currentIndex, current.currentIndex)
							|| !ObjectUtils.equal(audioServicePlaylist.items, current.items)
							|| !ObjectUtils.equal(audioServicePlaylist.shuffledItems, current.shuffledItems)) {

						same = false;
					}
				}
				else {

					same = false;
				}
			}

			if (!same) {

				if (!audioServicePlaylist.matches(newPlaylist)) {

					return;
				}

				// The service's current index is kept when it still points at the item the service
				// holds; otherwise newPlaylist is searched, first with equals, then by URL
				// ignoring case. If the service holds "a.mp3" and newPlaylist has it at position
				// 3, newPlaylist's current index becomes 3.
				int index = audioServicePlaylist.getCurrentIndex();

				if (index == -1 || !AudioItem.isSameItem(
						audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {

					AudioItem currentItem = audioService.getCurrentItem();

					index = -1;

					if (currentItem != null) {

						if (newPlaylist.items != null) {

							int size = newPlaylist.items.size();

							for (int i = 0; i < size; i++) {

								if (currentItem.equals(newPlaylist.items.get(i))) {

									index = i;
									break;
								}
							}
						}

						if (index == -1) {

							String url = currentItem.url;

							if (newPlaylist.items != null && url != null) {

								int size = newPlaylist.items.size();

								for (int i = 0; i < size; i++) {

									if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {

										index = i;
										break;
									}
								}
							}
						}
					}
				}

				// A failed search leaves index at -1, and newPlaylist's own current index is then
				// left unchanged.
				if (newPlaylist.isValidIndex(index)) {

					newPlaylist.setCurrentIndex(index);
				}
			}

			// The new playlist takes over the service's playback state, which savePlaybackState
			// later writes out.
			newPlaylist.playerState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * The intent carries only the file name; the playlist itself is published through
	 * setCurrentPlaylist, which is done before the service is started.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.dornenex.onepiece.Audio461902.PlaylistManager.action.SAVE",
				null, this, Audio461902_PlaylistManager.class);

		intent.putExtra("com.dornenex.onepiece.PlaylistManager.extra.FILENAME", "Audio461902_playlist.json");

		Audio461902_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Reports the result of SetRingtoneService in a long toast.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// The type is read before the action is checked, and getSoundTypeName throws if the
			// RINGTONE_TYPE extra is missing, since the default is -1.
			String soundTypeName = getSoundTypeName(
					intent.getIntExtra("com.dornenex.onepiece.SetRingtoneService.RINGTONE_TYPE", -1));

			if ("com.dornenex.onepiece.SetRingtoneService.RINGTONE_SET".equals(action)) {

				Toast.makeText(Audio461902.this, getString(R.string.sound_set,
						intent.getStringExtra("com.dornenex.onepiece.SetRingtoneService.TITLE"), soundTypeName),
						Toast.LENGTH_LONG).show();
			}
			else if ("com.dornenex.onepiece.SetRingtoneService.ERROR".equals(action)) {

				Toast.makeText(Audio461902.this, getString(R.string.unable_to_set_sound, soundTypeName),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, updates the icon,
	 * stores the mode and shows the message if one is given.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {

	    if (playlist != null) {

	        playlist.shuffleMode = shuffleMode;

	        if (shuffleMode == ShuffleMode.SHUFFLE) {

	            playlist.reshuffle();
            }
        }

	    Playlist servicePlaylist = null;

	    if (audioService != null) {

	        servicePlaylist = audioService.getPlaylist();
        }

	    if (servicePlaylist != null) {

	        servicePlaylist.shuffleMode = shuffleMode;

	        if (shuffleMode == ShuffleMode.SHUFFLE) {

	            boolean reshuffle = true;

	            if (playlist != null &&
                        playlist.shuffledItems != null) {

	                // The service copies the activity's shuffled order when it has no items or the
	                // same number of items, so list and playback follow one order: 12 shuffled
	                // against 12 items are copied, while 12 against 10 makes the service reshuffle
	                // on its own.
	                if (servicePlaylist.items == null ||
                            servicePlaylist.items.size() == 0 ||
                            playlist.shuffledItems.size() == servicePlaylist.items.size()) {

	                    servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);

                        reshuffle = false;
                    }
                }

                if (reshuffle) {

                    servicePlaylist.reshuffle();
                }
            }
        }

	    updateShuffleIcon(shuffleMode);

	    SharedPreferences prefs = getAppPreferences();

	    if (prefs != null) {

	        SharedPreferences.Editor ed = prefs.edit();

	        if (ed != null) {

	            ed.putString(PLAYLIST_MODE, shuffleMode.name());

	            // commit writes synchronously, so the mode is stored before the toast appears.
	            ed.commit();
            }
        }

	    if (message != null && message.length() > 0) {

	        showToast(message);
        }
	}

	/**
	 * Applies a repeat mode to the service and the activity's playlist, updates the icon and
	 * stores the mode in preferences.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {

	    if (audioService != null) {

	        audioService.setRepeatMode(repeatMode);
        }

	    if (playlist != null) {

	        playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {

            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {

                ed.putString(REPEAT_MODE, repeatMode.name());

                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {

            showToast(message);
        }
    }

	/**
	 * OFF shows the plain icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
	 * ALL_TRACKS the plain icon in primaryColor; the filter set after the switch is the one left
	 * in place.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {

	    ImageView repeatIcon = findViewById(R.id.indicator_repeat);

	    if (repeatIcon != null) {

	        int tintColor = secondaryColor;

	        switch (repeatMode) {

                case OFF:

                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    tintColor = secondaryColor;
                    break;
                case ONE_TRACK:

                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    tintColor = primaryColor;
                    break;
                case ALL_TRACKS:

                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIcon.setColorFilter(
                            ThemeUtils.getThemeColor(this, R.attr.colorPrimary));

                    tintColor = primaryColor;
                    break;
                default:

                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor; SHUFFLE keeps whatever drawable is
     * there and tints it primaryColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {

	    ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);

	    if (shuffleIcon != null) {

	        int tintColor = secondaryColor;

	        switch (shuffleMode) {

                case SEQUENTIAL:

                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    tintColor = secondaryColor;
                    break;
                case SHUFFLE:

                    tintColor = primaryColor;
                    break;
                default:

                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Remembers the request and explains why write-settings access is needed. OK opens the system
     * settings screen, and onActivityResult picks the request up again from the pending fields;
     * cancel or back drops it.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {

		pendingPermissionType = type;
		pendingTrackIndex = itemIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:

						requestWriteSettings();
						break;
					case DialogInterface.BUTTON_NEGATIVE:

						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					default:

						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once storage write permission is
	 * granted. Without it the permission is requested, after a rationale dialog when the platform
	 * asks for one, using the type as the request code, and onRequestPermissionsResult finishes
	 * the job.
	 */
	private void requestSetAsSound(int type, int itemIndex) {

		pendingPermissionType = type;
		pendingTrackIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(
				Audio461902.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio461902.this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:

								// The pending type doubles as the request code, telling
								// onRequestPermissionsResult which sound to set.
								ActivityCompat.requestPermissions(Audio461902.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:

								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							default:

								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionRationale(getString(R.string.file_save_permission_request),
						clickListener, cancelListener);

				return;
			}
			else {

				ActivityCompat.requestPermissions(Audio461902.this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);

				return;
			}
		}

		// Permission is already held, so the sound is set now and the pending request is cleared.
		switch (type) {

			case REQUEST_AUTHORIZE_RINGTONE:

				setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_AUTHORIZE_NOTIFICATION:

				setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_AUTHORIZE_ALARM:

				setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Opens the write-settings page for this package; the result comes back with
	 * REQUEST_AUTHORIZE_WRITE_SETTINGS.
	 */
	private void requestWriteSettings() {

		startActivityForResult(
				new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(
						Uri.parse("package:com.dornenex.onepiece")),
				REQUEST_AUTHORIZE_WRITE_SETTINGS);
	}

	/**
	 * Publishes an empty playlist shell with path, source, modes and id, then asks the manager to
	 * fill it from the four resource arrays and save it; the reply arrives as PLAYLIST_EXPANDED or
	 * ERROR, and the refresh spinner shows meanwhile.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.dornenex.onepiece.Audio461902.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio461902_PlaylistManager.class);

		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);

		builder.path =	"Audio461902/playlist_889097_714959_461902";
		builder.source =	PlaylistSource.AUTOMATIC;
		builder.shuffleMode =	getShuffleMode();
		builder.repeatMode =	getRepeatMode();
		builder.id =	getClass().getName();

		Playlist p =	builder.build();

		Audio461902_PlaylistManager.setCurrentPlaylist(p);

		intent.putExtra("com.dornenex.onepiece.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio461902_track_files);

		intent.putExtra("com.dornenex.onepiece.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio461902_track_titles);

		intent.putExtra("com.dornenex.onepiece.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio461902_track_descriptions);

		intent.putExtra("com.dornenex.onepiece.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio461902_track_types);

		intent.putExtra("com.dornenex.onepiece.PlaylistManager.extra.FILENAME",
				"Audio461902_playlist.json");

		intent.putExtra("com.dornenex.onepiece.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the age limit. The reply arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeInMillisecs) {

		Intent intent = new Intent("com.dornenex.onepiece.Audio461902.PlaylistManager.action.LOAD", null,
				this, Audio461902_PlaylistManager.class);

		intent.putExtra("com.dornenex.onepiece.PlaylistManager.extra.FILENAME", "Audio461902_playlist.json");

		intent.putExtra("com.dornenex.onepiece.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);

		startService(intent);
	}

	/**
	 * Puts the dialog work on the activity's handler, created on the main thread with the
	 * activity, and tags it with TEXT_VIEW_RUNNABLES so clearTextViewRunnables can drop it while
	 * still queued.
	 */
	void showTrackInfo(final AudioItem item, final Track track) {

		pendingTask = null;
		pendingItem = null;

		if (handler != null) {

			handler.postAtTime(new Runnable() {

				@Override
				public void run() {

					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String title;
					String details;

					// Track.empty() is compared by identity. With real data the title becomes the
					// item title, a blank line and the track description, "Live" and "Jazz" giving
					// "Live\n\nJazz", and the details list online status, listeners, peak, maximum
					// and bitrate on five lines.
					if (track != null && track != Track.empty()) {

						String newLine = System.getProperty("line.separator");

						title = track.getDescription();

						title = title.length() > 0 ?
								item.title + newLine + newLine + title : item.title;

						StringBuilder sb = new StringBuilder();

						details = sb
								.append(getString(track.online != 0 ? R.string.metadata_status_online :
										R.string.metadata_status_offline))
								.append(newLine)
								.append(getString(R.string.metadata_current_listeners,
										track.currentListeners, track.uniqueListeners))
								.append(newLine)
								.append(getString(R.string.metadata_peak_listeners,
										track.peakListeners))
								.append(newLine)
								.append(getString(R.string.metadata_max_listeners,
										track.maxListeners))
								.append(newLine)
								.append(getString(R.string.metadata_bitrate, track.bitrate))
								.toString();
					}
					else {

						title = item.title;
						details = "";
					}

					trackInfoTitle = title;
					trackInfoShoutcast = details;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.url);
				}
			}, TEXT_VIEW_RUNNABLES, SystemClock.uptimeMillis());
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the parts present: title "Song", album "A" and
	 * year "1999" give "Song (A, 1999)". A stream appends its URL after a space, an item without a
	 * title shows its URL alone, and the result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {

		String text = "";

		if (item != null) {

			String title = item.title;

			if (title != null && title.length() > 0) {

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {

					title += " (";

					if (hasAlbum) {

						title += album;

						if (hasArtist) {

							title += ", " + artist;
						}

						if (hasYear) {

							title += ", " + year;
						}
					}
					else if (hasArtist) {

						title += artist;

						if (hasYear) {

							title += ", " + year;
						}
					}
					else if (hasYear) {

						title += year;
					}

					title += ")";
				}

				text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			}
			else {

				String url = item.url;

				if (url != null && url.length() > 0) {

					text = item.url;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * statusText is recorded even when the view cannot be found. The view is looked up lazily and
	 * cached; playTrack and onStop clear the cache so it is found again.
	 */
	private void setTrackTitle(String title) {

		statusText = title;

		if (titleView == null) {

			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {

			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {

			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {

			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {

		if (totalTimeView == null) {

			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {

			totalTimeView.setText(text);
		}
	}

	/**
	 * Each run flips the current-time view between visible and invisible, so the elapsed time
	 * blinks while paused.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {

		@Override
		public void run() {

			if (currentTimeView != null) {

				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn =! titleBlinkOn;
			}
		}
	});

	private void startTitleBlink() {

		// The running flag keeps a second post from being queued while one is pending.
		if (titleBlinker != null && !titleBlinker.running) {

			titleBlinker.handler.postDelayed(titleBlinker.blinkRunnable, titleBlinker.blinkInterval);
			titleBlinker.running = true;
		}
	}

	private void stopTitleBlink() {

		// Only with the current-time view known is the post removed; the time is then left
		// visible.
		if (titleBlinker != null && currentTimeView != null) {

			titleBlinker.handler.removeCallbacks(titleBlinker.blinkRunnable);

			titleBlinker.running = false;

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copies the service position to the seek bar and time text, then posts itself again after
	 * 1000 ms for as long as the service is playing. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService == null) {

				return;
			}

			SeekBar scrubber = seekBar;

			if (scrubber == null) return;

			int position = audioService.getPosition();

			if (position != -1) {

				scrubber.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {

				scrubber.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {

				scrubber.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * With the service on this playlist, enables the seek bar, fills duration, position and title
	 * from the service and wires user seeking. Otherwise disables and zeroes the controls, shows
	 * no_track, stops the blink and repaints the list.
	 */
	private void refreshPlaybackUi() {

		seekBar = findViewById(R.id.seekbar);

		if (seekBar == null) {

			return;
		}

		if (audioService != null && isPlayingThisPlaylist()) {

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {

				seekBar.setMax(audioService.getDuration());

				// The service title is written only when nothing or no_track is showing, so an
				// error message or stream text already on screen stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {

					setTrackTitle(audioService.getTitle());
				}

				int position = audioService.getPosition();

				String positionText;

				if (position != -1) {

					seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
				}
				else {

					seekBar.setProgress(0);
					positionText = "0:00";
				}

				setCurrentTimeText(positionText);

				int duration = audioService.getDuration();

				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				// Starts the one-second progress updater, which stops rescheduling itself once
				// playback ends.
				if (audioService.isPlaying()) {

					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {

				seekBar.setProgress(0);
			}

			// A drag moves playback only while this playlist is the service's; the time text
			// follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

					if (fromUser && audioService != null) {

						if (isPlayingThisPlaylist()) {

							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());

			return;
		}

		seekBar.setEnabled(false);
		seekBar.setProgress(0);

		updatePlayPauseButtons(false);

		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");

		setTrackTitle(getString(R.string.no_track));

		stopTitleBlink();

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter != null) {

			adapter.notifyDataSetChanged();
		}
	}

	@Override
    public void onItemClick(int position) {

		if (position < 0) {

			return;
		}

		playTrack(position);
	}

	/**
	 * Selects the track in the activity's playlist, reads the item through the adapter's playlist,
	 * hands the playlist to the service and sends a play intent with the track index. When the
	 * service is not bound yet, the same intent binds it and onServiceConnected then refreshes the
	 * controls.
	 */
	private void playTrack(int index) {

		if (playlist != null) {

			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());

		AudioItem selectedItem = adapter != null ?
				(adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;

		if (selectedItem == null || audioService == null) {

			return;
		}

		audioService.setPlaylist(playlist);

		audioService.startPosition = 0;

		audioService.resetPlayback(false);

		Intent intent = new Intent(
				audioService.getPlayAction(), null, this, audioService.getClass());

		intent.putExtra("com.dornenex.onepiece.extra.TRACK_INDEX", index);

		startService(intent);

		// Forces the next setTrackTitle to look the view up again.
		titleView = null;

		if (!serviceBound) {

			serviceBinding = true;

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

			return;
		}

		refreshPlaybackUi();
	}

	/**
	 * Builds the menu in sections: track info, cache actions for cacheable non-live items,
	 * playback actions, then set-as-sound and share entries as their flags allow. Every entry
	 * carries the position as its item id.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

		if (playlist == null || playlist.isValidIndex(position) == false) {

			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {

			menu.setHeaderTitle(item.title);

			menu.add(TRACK_INFO_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
		}
		else {

			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (item != null && item.isCacheable() && !item.source.isLive()) {

			CacheState state = (audioCacheService != null) ? audioCacheService.getItem(item.url).state : null;

			// A cached file offers delete, a queued or running download offers cancel, anything
			// else offers download with or without playing afterwards.
			if (audioCacheService != null && audioCacheService.isInCache(item.url)) {

				menu.add(DELETE_MENU_ID, position, 0, R.string.audio_context_menu_delete_download);
			}
			else if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {

				menu.add(CANCEL_CACHE_MENU_ID, position, 0, R.string.audio_context_menu_cancel_download);
			}
			else {

				menu.add(PLAY_TRACK_MENU_ID, position, 0, R.string.audio_context_menu_play_when_downloaded);
				menu.add(CACHE_TRACK_MENU_ID, position, 0, R.string.audio_context_menu_download);
			}
		}

		// The service's current item gets pause while playing, stop while playing or paused, and
		// rewind; any other row gets play.
		if (audioService != null && playlist.matches(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(position)) {

			if (audioService.isPlaying()) {

				menu.add(PAUSE_MENU_ID, position, 0, R.string.audio_context_menu_pause);
			}

			if (audioService.isPlaying() || audioService.isPaused()) {

				menu.add(STOP_MENU_ID, position, 0, R.string.audio_context_menu_stop);
			}

			menu.add(REWIND_MENU_ID, position, 0, R.string.audio_context_menu_rewind);
		}
		else {

			menu.add(GOTO_MENU_ID, position, 0, R.string.audio_context_menu_play);
		}

		// A ringtone entry appears only on devices that hasVoiceRadio reports as having a phone
		// radio.
		if (ringtoneEnabled && hasVoiceRadio()) {

			menu.add(RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {

			menu.add(NOTIFICATION_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {

			menu.add(ALARM_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {

			menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
		}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track position set when the menu was built; -1 means an entry not
        // built here.
        int position = item.getItemId();

		if (position == -1) {

			return super.onContextItemSelected(item);
		}

        switch (item.getGroupId()) {

			case TRACK_INFO_MENU_ID:

				if (playlist != null) {

					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {

						pendingItem = selectedItem;

						// onPrepareDialog sees pendingItem and starts fetching the metadata.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case RINGTONE_MENU_ID:
				if (ringtoneEnabled) {

					// On Android 6.0 and later, write-settings access is needed first; with it,
					// the storage-permission step follows.
					if (canWriteSettings() == false) {

						requestWriteSettingsPermission(REQUEST_AUTHORIZE_RINGTONE, position);
					}
					else {

						requestSetAsSound(REQUEST_AUTHORIZE_RINGTONE, position);
					}
				}

				return true;
			case NOTIFICATION_MENU_ID:
				if (notificationEnabled) {

					if (canWriteSettings() == false) {

						requestWriteSettingsPermission(REQUEST_AUTHORIZE_NOTIFICATION, position);
					}
					else {

						requestSetAsSound(REQUEST_AUTHORIZE_NOTIFICATION, position);
					}
				}

				return true;
			case ALARM_MENU_ID:
				if (alarmEnabled) {

					if (canWriteSettings() == false) {

						requestWriteSettingsPermission(REQUEST_AUTHORIZE_ALARM, position);
					}
					else {

						requestSetAsSound(REQUEST_AUTHORIZE_ALARM, position);
					}
				}

				return true;
			case PLAY_TRACK_MENU_ID:
				if (playlist != null) {

					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null && selectedItem.isCacheable() &&
							!selectedItem.source.isLive()) {

						// The play intent becomes a PendingIntent that the cache service fires
						// once the download ends; both PendingIntents get their own request code
						// from RequestCodes.next so neither replaces the other.
						int requestCode = RequestCodes.next();

						Playlist p = playlist;

						String title = selectedItem.title;

						Intent playIntent = new Intent("com.dornenex.onepiece.audio.action.PLAY",
								null, this, AudioService.class);

						playIntent.putExtra("com.dornenex.onepiece.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dornenex.onepiece.extra.PLAYER_TYPE", 0);

						if (p != null) {

							playIntent.putExtra("com.dornenex.onepiece.extra.PLAYLIST_ID", p.id);
						}

						playIntent.putExtra("com.dornenex.onepiece.extra.PLAYLIST_MANAGER_PREFIX",
								Audio461902_PlaylistManager.getPackagePrefix());

						if (title != null && !title.isEmpty()) {

							playIntent.putExtra("com.dornenex.onepiece.extra.TITLE", title);
						}

						// A second PendingIntent, reloading Audio461902_playlist.json through the
						// playlist manager, travels with the play intent.
						Intent loadIntent = Audio461902_PlaylistManager.createLoadIntent(this,
								"Audio461902_playlist.json");

						playIntent.putExtra("com.dornenex.onepiece.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingPlay == null) {

							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();

							return true;
						}

						// A bound cache service queues the download directly; otherwise the same
						// request goes out as a DOWNLOAD intent with the autoplay extras.
						if (audioCacheService != null) {

							audioCacheService.queueDownload(selectedItem.url, false, true, pendingPlay);
						}
						else {

							Intent intent = new Intent(
									"com.dornenex.onepiece.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.dornenex.onepiece.extra.FROM_URI", selectedItem.url);
							intent.putExtra("com.dornenex.onepiece.extra.AUTOPLAY", true);
							intent.putExtra("com.dornenex.onepiece.extra.AUTOPLAY_INTENT", pendingPlay);

							startService(intent);
						}

						// The download started above fires pendingPlay once the file is cached.
						break;
					}
				}
				return true;
			case CACHE_TRACK_MENU_ID:
				if (playlist != null) {

				    AudioItem selectedItem = playlist.getItem(position);

				    if (selectedItem != null && selectedItem.isCacheable() &&
				            !selectedItem.source.isLive()) {

				        if (audioCacheService != null) {

				            audioCacheService.download(selectedItem.url);
				        }
				        else {

				            Intent intent = new Intent(
                                    "com.dornenex.onepiece.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dornenex.onepiece.extra.FROM_URI",
                                    selectedItem.url);

                            intent.putExtra("com.dornenex.onepiece.extra.AUTOPLAY", false);

                            startService(intent);
				        }
                    }
                }
                return true;
			case CANCEL_CACHE_MENU_ID:
				if (playlist != null && audioCacheService != null) {

				    AudioItem selectedItem = playlist.getItem(position);

				    if (selectedItem != null) {

				        AudioCacheService service = audioCacheService;

				        String url = selectedItem.url;

				        // Only QUEUED or DOWNLOADING entries are cancelled, by sending
				        // FileDownloader the URL, the current time and the cache service's current
				        // file name.
				        if (service.cacheMap != null && url != null && url.length() > 0) {

				            CacheState state = service.cacheMap.getState(url);

				            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {

				                Intent intent = new Intent("com.dornenex.onepiece.FileDownloader.action.CANCEL",
				                        null, service.getApplicationContext(), FileDownloader.class);

				                intent.putExtra("com.dornenex.onepiece.extra.FROM_URI", url);
				                intent.putExtra("com.dornenex.onepiece.extra.TIMESTAMP",
				                        System.currentTimeMillis());
				                intent.putExtra("com.dornenex.onepiece.extra.AUDIO_CACHE_FILENAME",
				                        service.currentFilename);

				                service.startService(intent);
				            }
				        }
                    }
                }
                return true;
			case DELETE_MENU_ID:
				if (playlist != null) {

                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {

                        if (audioCacheService != null) {

                            audioCacheService.deleteCached(selectedItem.url);
                        }
                        else {

                            Intent intent = new Intent(
                                    "com.dornenex.onepiece.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dornenex.onepiece.extra.FROM_URI",
                                    selectedItem.url);

                            startService(intent);
                        }
                    }
                }
                return true;
			case PAUSE_MENU_ID:
				// Pause and stop act only when the row is the service's current item in this
				// playlist.
				if (audioService != null && playlist != null &&
                        (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))) {

                    audioService.startPosition = 0;

                    audioService.resetPlayback(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                return true;
			case STOP_MENU_ID:
				if (audioService != null && playlist != null &&
                        (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))) {

                    audioService.startPosition = 0;

                    audioService.resetPlayback(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                return true;
			case REWIND_MENU_ID:
				if (audioService != null && playlist != null) {

                    // For another row only the stored progress for its URL is reset to 0, and only
                    // with the cache service bound; for the current row playback also seeks to 0.
                    // The list is repainted whenever anything was reset.
                    boolean rewind = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    if (rewind == false) {

                        if (audioCacheService != null) {

                            audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);

                            rewind = true;
                        }
                    }
                    else {

                        audioService.startPosition = 0;

                        audioService.resetPlayback(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {

                            audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
                        }
                    }

                    if (rewind) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
			// Falls through to HIGHLIGHT_MENU_ID. Both play the track.
			case GOTO_MENU_ID:
			case HIGHLIGHT_MENU_ID:
				playTrack(position);
				break;
			case SHARE_MENU_ID:
				if (shareEnabled) {

					Intent intent = null;

					if (playlist != null) {

						AudioItem selectedItem = playlist.getItem(position);

						if (selectedItem != null) {

							// The share text is built from the selected item, not the track
							// playing.
							String innerText = buildNowPlayingText(selectedItem);

							if (innerText.length() == 0) {

								innerText = getString(R.string.listening_to,
										DefaultTextProvider.getDefaultText(this, defaultTextIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, innerText);
						}
						else {

							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {

						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {

						startActivity(intent);
					}
				}

				return true;
			default:

				return super.onContextItemSelected(item);
		}

		// Reached through the break of the play-when-downloaded and play entries.
		return true;
	}

	/**
	 * -1 takes primaryColor from the toolbar theme, and keeps the previous value if no style
	 * resolves; any other value is used as given. secondaryColor is derived from primaryColor
	 * through the theme style, or equals it, and both then recolor the controls.
	 */
	private void applyToolbarTint(int tintColor) {

	    if (tintColor == -1) {

	        int style = ThemeUtils.resolveThemeAttr(Audio461902.this,
                    R.attr.toolbar_theme);

	        if (style != 0) {

                style = ThemeUtils.resolveThemeStyle(Audio461902.this, style);

                primaryColor = ThemeUtils.extractColor(style);
            }
        }
        else {

            primaryColor = tintColor;
        }

        secondaryColor = primaryColor;

        int style = ThemeUtils.resolveThemeAttr(Audio461902.this,
                R.attr.toolbar_theme);

        if (style != 0) {

            style = ThemeUtils.resolveThemeStyle(Audio461902.this, style);

            secondaryColor = ThemeUtils.adjustColor(style, primaryColor);
        }

        ImageView playButton = findViewById(R.id.play);

        if (playButton != null) {

            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {

            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setTextColor(primaryColor);

        TextView currentTimeView =
                findViewById(R.id.time_current);

        if (currentTimeView != null) {

            currentTimeView.setTextColor(primaryColor);

        }

        ImageView prevButton = findViewById(R.id.prev);

        if (prevButton != null) {

            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);

        if (nextButton != null) {

            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {

            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {

            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null) {

            totalTimeView.setTextColor(primaryColor);
        }
    }

	private int toolbarColor;

	/**
	 * -1 means no background color; the text color, possibly also -1, goes on to applyToolbarTint.
	 */
	@Override
	protected void onToolbarSwatchReady(int bkColor, int textColor) {

		if (bkColor != -1) {

			toolbarColor = bkColor;

			LinearLayout layout = findViewById(R.id.music_controls);

			if (layout != null) {

				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTint(textColor);
	}

	/**
	 * Below Android 6.0 there is no runtime check, so the answer is always true.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Refuses, with a toast, when external storage is not mounted read-write, there is no
	 * playlist, the index is invalid, the source is live, or a ringtone is asked for without a
	 * phone radio. Otherwise SetRingtoneService gets the item, its folder and the type, and
	 * reports back through SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int index, int soundType) {

		String extDirState = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(extDirState)) {

			String warningText =
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType));

			Toast.makeText(this, warningText, Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null) {

			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();

			return;
		}

		AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

		if (selectedItem == null) {

			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (selectedItem.source.isLive())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

			return;
		}

		if (!hasVoiceRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {

			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();

			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);

		intent.putExtra("com.dornenex.onepiece.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.dornenex.onepiece.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.dornenex.onepiece.SetRingtoneService.RINGTONE_TYPE", soundType);

		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {

		int resId = 0;

		switch (soundType) {

			case RingtoneManager.TYPE_RINGTONE:

				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:

				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:

				resId = R.string.alarm_sound;
				break;
			default:

				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resId);
	}

	private SharedPreferences getAppPreferences() {

		return getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins, with OFF when none is stored, and valueOf throws on an unknown name;
	 * the playlist, the service and OFF are consulted only when the preferences object is null.
	 */
	private RepeatMode getRepeatMode() {

		SharedPreferences prefs = getAppPreferences();

		RepeatMode repeatMode =
				prefs != null ? RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name())) :
						null;

		if (repeatMode == null) {

			if (playlist != null) {

				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {

				repeatMode = audioService.getRepeatMode();
			}
			else {

				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {

		SharedPreferences prefs = getAppPreferences();

		ShuffleMode shuffleMode =
				prefs != null ? ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name())) :
						null;

		if (shuffleMode == null) {

			if (playlist != null) {

				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {

				shuffleMode = audioService.getShuffleMode();
			}
			else {

				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, 0 when no row is fully visible, so updateListAdapter can
	 * scroll back to it, together with the playlist's player state and current index.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {

			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == -1) firstVisibleItemPosition = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {

				SharedPreferences.Editor ed = prefs.edit();

				if (ed != null) {

					ed.putInt(KEY_LIST_INDEX, firstVisibleItemPosition);

					if (playlist != null) {

						ed.putString(KEY_PLAYER_STATE, playlist.playerState.name());

						ed.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * Requires both objects and Playlist.matches between this activity's playlist and the
	 * service's.
	 */
	private boolean isPlayingThisPlaylist() {

		return audioService != null &&
				playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button value; back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showPermissionRationale(String text, DialogInterface.OnClickListener clickListener,
										 DialogInterface.OnCancelListener cancelListener) {

		final android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(Audio461902.this);

		builder.setMessage(text)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * Exactly one of the two buttons shows: pause only when asked for and the service is on this
	 * playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean showPause) {

		boolean itemCurrent =
				showPause && isPlayingThisPlaylist();

		if (playButton == null) {

			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {

			if (itemCurrent) {

				playButton.setVisibility(View.GONE);
			}
			else {

				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {

			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			if (itemCurrent) {

				pauseButton.setVisibility(View.VISIBLE);
			}
			else {

				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Creates the adapter the first time and feeds later playlists into it, restores the saved
	 * scroll row, then serves any auto-play request. A track from the launch intent plays when the
	 * service is preparing, or paused on another playlist, and the request is consumed either way.
	 */
	private void updateListAdapter() {

		if (recyclerView == null) {

			return;
		}

		if (recyclerView.getAdapter() == null) {

			recyclerView.setAdapter(
					new AudioListAdapter(Audio461902.this, Audio461902.this, Audio461902.this, playlist));
		}
		else {

			AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());

			if (adapter != null) {

				adapter.updatePlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {

			int index = prefs.getInt(KEY_LIST_INDEX, 0);

			if (layoutManager != null) {

				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {

				boolean itemIsCurrent =
						playlist.matches(audioService.getPlaylist());

				if (audioService.isPreparing() || (audioService.isPaused() && !itemIsCurrent)) {

					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {

				boolean itemIsCurrent =
						playlist.matches(audioService.getPlaylist());

				if (audioService.isPreparing() || (audioService.isPaused() && !itemIsCurrent)) {

					playTrack(0);
				}
			}
			else {

				// Neither request is pending, so autoPlayPending stays as it is.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means nothing to auto-play.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection, stores the service, refreshes the controls, blinks if paused on this
	 * playlist, reconciles playlists, serves auto-play requests and updates both mode icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			ServiceBinder serviceBinder = (ServiceBinder)binder;

			audioService = (AudioService)serviceBinder.service.get();

			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlaybackState() == PlaybackState.Paused) {

				startTitleBlink();
			}

			if (playlist != null && audioService != null) {

				Playlist p = audioService.getPlaylist();

				// A service with no or an empty playlist takes this one; a matching one replaces
				// this activity's playlist, so both then share one Playlist object.
				if (p == null || p.size() == 0) {

					audioService.setPlaylist(playlist);

					audioService.startPosition = 0;

					audioService.resetPlayback(false);
				}
				else if (playlist.matches(p)) {

					playlist = p;

					audioService.startPosition = 0;

					audioService.resetPlayback(false);

					AudioListAdapter adapter =
							((AudioListAdapter)recyclerView.getAdapter());

					if (adapter != null) {

						adapter.updatePlaylist(p);
					}
				}

				if (autoPlayTrack >= 0) {

					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {

					playTrack(0);

					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());

			updateRepeatIcon(getRepeatMode());
        }

		@Override
        public void onServiceDisconnected(ComponentName className) {

			serviceBound = false;
        }
    };

	/**
	 * Points the cache service at audio_cache.dat, first saving any other loaded map under its own
	 * file name. Unless Audio461902_cache.dat is recorded as not found or is already current,
	 * AudioCacheLoader is asked to merge it and delete it; a cache pass follows.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

			ServiceBinder serviceBinder = (ServiceBinder)iBinder;

			audioCacheService = (AudioCacheService)serviceBinder.service.get();

			cacheServiceBound = true;

			AudioCacheService service = audioCacheService;

			if (service.cacheMap != null) {

				if (!"audio_cache.dat".equals(service.currentFilename)) {

					if (service.currentFilename != null && service.currentFilename.length() > 0) {

						AudioCacheService.putCacheMap(service.currentFilename, service.cacheMap);

						service.saveCache(service.currentFilename);

						service.setCurrentFile("audio_cache.dat", false);
					}
					else {

						service.setCurrentFile("audio_cache.dat", true);
					}
				}
			}
			else {

				service.setCurrentFile("audio_cache.dat", false);
			}

			if (!AudioCacheService.wasNotFound(service, "Audio461902_cache.dat") &&
					!"Audio461902_cache.dat".equals(service.currentFilename)) {

				Intent intent = new Intent(service, AudioCacheLoader.class);

				intent.putExtra("com.dornenex.onepiece.extra.FILENAME",
						"Audio461902_cache.dat");

				intent.putExtra("com.dornenex.onepiece.extra.MERGE_AND_DELETE", true);

				service.startService(intent);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

			cacheServiceBound = false;
			pendingLoad = null;
		}
	};

	/**
	 * Runs an UpdateCacheTask once both the cache service and the playlist are there.
	 */
	private void startCacheSync() {

		if (audioCacheService != null && playlist != null) {

			// Each call starts a new pass and keeps only the newest in cacheSyncTask.
			cacheSyncTask = new UpdateCacheTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	private static final String EVENT_TYPE = "Audio";

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Share is always shown as an action with its icon, or removed when disabled. Refresh is kept
	 * only while refreshNeeded, and a spinner requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {

			MenuItem shareItem =
					menu.findItem(R.id.share);

			if (shareItem != null) {

				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {

			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {

			refreshMenuItem =
					menu.findItem(R.id.refresh);

			if (refreshInProgress) {

				showRefreshProgress();
			}
		}
		else {

			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * With the menu item present the spinner is set and the flag cleared; without it the flag
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {

		refreshInProgress = false;

		if (refreshMenuItem != null) {

			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
		}
		else {

			refreshInProgress = true;
		}
	}

	private void hideRefreshProgress() {

		if (refreshMenuItem != null) {

			refreshMenuItem.setActionView(null);
		}

		refreshInProgress = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    boolean handled = false;

		switch (item.getItemId()) {

			case R.id.stop:
				if (audioService != null) {

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}

				handled = true;
				break;
			case R.id.share:
				String innerText = "";

				// Uses the service's title unless it is no_track and appends a stream's URL after
				// a space; without a track it falls back to the playlist's current item, and then
				// to the default text.
				if (audioService != null && audioService.hasTrack()) {

					String title = audioService.getTitle();

					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {

						innerText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isStream()) {

						String url = currentItem.url;

						innerText =
								(innerText.length() > 0 ? innerText + " " : "") +
										url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {

					innerText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (innerText.length() == 0) {

					innerText = getString(R.string.listening_to,
							DefaultTextProvider.getDefaultText(this, defaultTextIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, innerText);
				startActivity(intent);

				handled = true;
				break;
			case R.id.refresh:
				// The scroll row is saved first so updateListAdapter restores it when the rebuilt
				// playlist arrives.
				savePlaybackState();
				expandPlaylist();

				handled = true;
				break;
			case R.id.goto_current_track:
				{
					if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {

						layoutManager.scrollToPosition(playlist.getCurrentIndex());
					}
					else {

						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}

					handled = true;
					break;
				}
			// The shuffle items leave handled false, so after setting the mode the item is also
			// offered to the superclass, whose answer is returned.
			case R.id.shuffle_mode_off: {

				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

				setShuffleMode(shuffleMode, null);

			}
			break;
			case R.id.shuffle_mode_on: {

				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;

				setShuffleMode(shuffleMode, null);
			}
			break;
			// Repeat items act, and count as handled, only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {

					setRepeatMode(RepeatMode.OFF, null);

					handled = true;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {

					setRepeatMode(RepeatMode.ALL_TRACKS, null);

					handled = true;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {

					setRepeatMode(RepeatMode.ONE_TRACK, null);

					handled = true;
				}

				break;
		}

		if (handled == false) {

			if (super.onOptionsItemSelected(item)) {

				return true;
			}

			return false;
		}

		return true;
	}

	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, then picks the
	 * playlist source: wait when the manager is busy, load when a saved playlist exists, otherwise
	 * build it directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		boolean trackInfoRestored = false;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio461902_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null) {

			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own root id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {

				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {

			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {

			playButton.setOnClickListener(Audio461902.this);
		}

		if (pauseButton == null) {

			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			pauseButton.setOnClickListener(Audio461902.this);
		}

		ImageButton prevButton = findViewById(R.id.prev);

		if (prevButton != null) {

			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);

		if (nextButton != null) {

			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {

			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {

			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// Later code uses recyclerView without null checks, so the layout must contain this view.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (defaultTextIndex == -1) {

			defaultTextIndex = DefaultTextProvider.getDefaultTextIndex(this);
		}

		if (savedInstanceState != null) {

			trackInfoRestored = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoRestored;

			lastFailedUrl = savedInstanceState.getString(LAST_BAD_7_HTML);

			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) trackInfoRestored = true;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			refreshInProgress = savedInstanceState.getBoolean(REFRESH_ACTION_VISIBLE);

			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();

		if (intent != null) {

			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
		}

		autoPlayPending = false;

		// A load or expand is already running, so no new request is made; its result arrives
		// through the receiver registered in onStart.
		if (Audio461902_PlaylistManager.isLoadingOrExpanding(this)) {

			if (savedInstanceState == null) {

				// On recreation the restored flags are kept; only a fresh start checks for a saved
				// playlist.
				playlistExpandable = Playlist.hasSavedPlaylist(this);

				refreshNeeded = playlistExpandable;
			}

			if (Audio461902_PlaylistManager.isExpanding(Audio461902.this)) {

				showRefreshProgress();
			}
		}
		else {

			playlistExpandable = Playlist.hasSavedPlaylist(this);

			if (playlistExpandable) {

				refreshNeeded = true;

				// The age limit is a day, or 0 with the track-info dialog restored.
				loadPlaylistIfStale(showingTrackInfo || trackInfoRestored ?
						0L : DateUtils.DAY_IN_MILLIS);
			}
			else {

				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);

				builder.path = "Audio461902/playlist_889097_714959_461902";

				builder.buildState = Playlist.PlaylistBuilder.PlaylistBuildState.RUNNING;

				String[] files = getResources().getStringArray(R.array.Audio461902_track_files);
				String[] titles = getResources().getStringArray(R.array.Audio461902_track_titles);
				String[] descriptions = getResources().getStringArray(R.array.Audio461902_track_descriptions);
				String[] tracks = getResources().getStringArray(R.array.Audio461902_track_types);

				builder.items = null;

				builder.buildState = Playlist.PlaylistBuilder.PlaylistBuildState.RUNNING;

				boolean cancelled = false;

				// files, titles, descriptions and types are parallel: entry i of each makes item
				// i. Unequal lengths leave the playlist without items, and valueOf throws on an
				// unknown type name.
				if (files != null && titles != null && descriptions != null && tracks != null &&
						files.length == titles.length && files.length == descriptions.length && files.length == tracks.length) {

					builder.items = new ArrayList<>(files.length);

					int j = files.length;

					for (int i = 0; i < j; i++) {

						// A cancelled build stops early and gets neither timestamp nor DONE state.
						if (builder.buildState == Playlist.PlaylistBuilder.PlaylistBuildState.CANCELLED) {

							cancelled = true;
							break;
						}

						String filename =  files[i];
						AudioItem.AudioItemType trackType = AudioItem.AudioItemType.valueOf(tracks[i]);

						AudioItem.AudioItemBuilder itemBuilder =
								new AudioItem.AudioItemBuilder();

						itemBuilder.url = filename;
						itemBuilder.title = titles[i];
						itemBuilder.description = descriptions[i];
						itemBuilder.type = trackType;

						AudioItem item = itemBuilder.build();

						builder.items.add(item);
					}
				}

				if (!cancelled) {

					builder.timestamp = System.currentTimeMillis();
					builder.buildState = Playlist.PlaylistBuilder.PlaylistBuildState.DONE;
				}

				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				playlist = builder.build();

				updateListAdapter();
			}
		}

		// The hardware volume keys then control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadInto(this, layout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {

			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTint take its colors from the toolbar theme.
		applyToolbarTint(-1);
	}

	/**
	 * Routes the control buttons. Play hands this playlist to the service and plays its current
	 * index, 0 without a playlist. Prev and next go to the service only when it is on this
	 * playlist; otherwise they move the selection in the activity's own playlist and repaint.
	 */
	@Override
	public void onClick(View view) {

		if (view == null) return;

		int id = view.getId();

		if (id == R.id.play) {

			if (audioService != null) {

				audioService.setPlaylist(playlist);

				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.dornenex.onepiece.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);

				intent.putExtra("com.dornenex.onepiece.extra.PLAYER_TYPE", 0);
				startService(intent);
			}

			return;
		}

		if (id == R.id.pause) {

			if (audioService != null) {

				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(intent);
			}

			return;
		}

		if (id == R.id.stop) {

			if (audioService != null) {

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}

			return;
		}

		if (id == R.id.prev) {

			boolean itemCurrent =
				isPlayingThisPlaylist();

			if (itemCurrent) {

				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

				startService(intent);
			}
			else if (playlist != null) {

				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}
			}
			else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return;
		}

		if (id == R.id.next) {

			boolean itemCurrent =
				isPlayingThisPlaylist();

			if (itemCurrent) {

				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(intent);
			}
			else if (playlist != null) {

				playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}
			}
			else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return;
		}

		if (id == R.id.indicator_shuffle) {

			ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == ShuffleMode.SEQUENTIAL) {

				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {

				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			return;
		}

		if (id == R.id.indicator_repeat) {

			RepeatMode repeatMode = getRepeatMode();

			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
			switch (repeatMode) {

				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}

			return;
		}
	}

	private void showToast(String text) {

		if (text != null && text.length() > 0) {

			if (toast == null) {

				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {

				toast.setText(text);

				toast.show();
			}
		}
	}

	/**
	 * True when there is no telephony manager or the phone type is not NONE.
	 */
	private boolean hasVoiceRadio() {

		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Null gives false; any URL other than the last failed one gives true.
	 */
	private boolean isNewUrl(String url) {

		return url != null && !url.equals(lastFailedUrl);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Back from the settings screen, the pending request goes on when writing is now allowed
		// and is dropped otherwise.
		switch (requestCode) {

			case REQUEST_AUTHORIZE_WRITE_SETTINGS:

				if (canWriteSettings()) {

					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {

						requestSetAsSound(pendingPermissionType, pendingTrackIndex);
					}
				}
				else {

					pendingPermissionType = -1;

					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// The request code is the sound type; an empty result array, from an interrupted request,
		// sets nothing. The pending fields are cleared afterwards in every case.
		switch (requestCode) {

			case REQUEST_AUTHORIZE_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_AUTHORIZE_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_AUTHORIZE_ALARM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:

				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	private boolean retainedForConfigurationChange;

	@Override
	protected boolean isParentReachable() {

		// Material-themed builds allow navigating to the parent activity.
		return themeChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// An EXPANDED status rebuilds the playlist; SAVED reloads it when older than a day.
		if (this.playlistExpandable) {

			AdLoader.refresh();

			PlaylistStatus status =
					Audio461902_PlaylistManager.readStatus(Audio461902.this);

			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {

				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainedForConfigurationChange = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the audio service with a START intent and the cache service, registers the three
	 * receivers on the local broadcast manager unless already registered, then refreshes the
	 * controls.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {

			serviceBinding = true;

			Intent intent = new Intent(
					"com.dornenex.onepiece.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.dornenex.onepiece.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {

			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null) {

			IntentFilter intentFilter =
					new IntentFilter("com.dornenex.onepiece.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.dornenex.onepiece.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dornenex.onepiece.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dornenex.onepiece.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dornenex.onepiece.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();

			if (serviceReceiver != null) {

				broadcastManager.registerReceiver(serviceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {

			IntentFilter intentFilter =
					new IntentFilter("com.dornenex.onepiece.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.dornenex.onepiece.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {

				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {

			IntentFilter intentFilter =
					new IntentFilter("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {

				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Scroll position and player state are stored each time the activity leaves the
		// foreground.
		savePlaybackState();

		retainedForConfigurationChange = false;
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * pass, unbinds both services, unregisters the receivers and drops cached views, since the
	 * layout may be recreated before the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

	    if (playlistExpandable &&
                (Audio461902_PlaylistManager.isSavingOrExpanding(Audio461902.this) == false)) {

            savePlaylist();
        }

		if (cacheSyncTask != null) {

			cacheSyncTask.cancel(true);

			cacheSyncTask = null;
		}

		// A binding still connecting is released too.
		if (serviceBound || serviceBinding) {

			unbindService(serviceConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {

			unbindService(cacheServiceConnection);

			cacheServiceBound = false;
		}

		if (serviceReceiver != null) {

			broadcastManager.unregisterReceiver(serviceReceiver);

			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {

			broadcastManager.unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {

			broadcastManager.unregisterReceiver(playlistReceiver);

			playlistReceiver = null;
		}

		titleView = null;

		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {

		// A metadata lookup still running is cancelled before the activity goes away.
		if (pendingTask != null) {

			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Builds each managed dialog once; onPrepareDialog runs each time it is shown. The track-info
	 * dialog clears showingTrackInfo on OK or cancel, the progress dialog cancels the running
	 * lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {

			case DIALOG_TRACK_INFO: {

				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				final android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);

				return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								showingTrackInfo = false;
							}

						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						showingTrackInfo = false;
					}

				}).create();
			}

			case DIALOG_GETTING_TRACK_INFO: {

				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						if (pendingTask != null) {

							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							// Removing the dialog makes the next showDialog create it afresh.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Tokens of the handler posts that fill the track-info dialog's views and of those that remove
	 * the getting-track-info dialog, so each kind can be dropped while still pending.
	 */
	private static final Object TEXT_VIEW_RUNNABLES = new Object();
	private static final Object DISMISS_TRACK_INFO = new Object();

	/**
	 * Drops queued showTrackInfo posts.
	 */
	void clearTextViewRunnables() {

		handler.removeCallbacksAndMessages(TEXT_VIEW_RUNNABLES);
	}

	/**
	 * Drops queued removals of the getting-track-info dialog.
	 */
	void clearDismissTrackInfoHandlers() {

		handler.removeCallbacksAndMessages(DISMISS_TRACK_INFO);
	}

	/**
	 * Fills the track-info dialog's views from the trackInfo* fields while it is showing. An empty
	 * field hides its heading, line and text.
	 */
	void setTrackInfoViews() {

		if (!showingTrackInfo || trackInfoView == null) return;

		TextView textView = trackInfoView.findViewById(R.id.title_text);

		if (textView != null) {

			textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle : getString(R.string.track_has_no_title));
		}

		View heading = trackInfoView.findViewById(R.id.artist_heading);
		View line = trackInfoView.findViewById(R.id.artist_line);
		textView = trackInfoView.findViewById(R.id.artist_text);

		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

			if (heading != null) {

				heading.setVisibility(View.VISIBLE);
			}

			if (line != null) {

				line.setVisibility(View.VISIBLE);
			}

			if (textView != null) {

				textView.setText(trackInfoArtist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {

			if (heading != null) {

				heading.setVisibility(View.GONE);
			}

			if (line != null) {

				line.setVisibility(View.GONE);
			}

			if (textView != null) {

				textView.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line);
		textView = trackInfoView.findViewById(R.id.album_text);

		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

			if (heading != null) {

				heading.setVisibility(View.VISIBLE);
			}

			if (line != null) {

				line.setVisibility(View.VISIBLE);
			}

			if (textView != null) {

				textView.setText(trackInfoAlbum);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {

			if (heading != null) {

				heading.setVisibility(View.GONE);
			}

			if (line != null) {

				line.setVisibility(View.GONE);
			}

			if (textView != null) {

				textView.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line);
		textView = trackInfoView.findViewById(R.id.year_text);

		if (trackInfoYear != null && trackInfoYear.length() > 0) {

			if (heading != null) {

				heading.setVisibility(View.VISIBLE);
			}

			if (line != null) {

				line.setVisibility(View.VISIBLE);
			}

			if (textView != null) {

				textView.setText(trackInfoYear);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {

			if (heading != null) {

				heading.setVisibility(View.GONE);
			}

			if (line != null) {

				line.setVisibility(View.GONE);
			}

			if (textView != null) {

				textView.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line);
		textView = trackInfoView.findViewById(R.id.shoutcast_text);

		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

			if (heading != null) {

				heading.setVisibility(View.VISIBLE);
			}

			if (line != null) {

				line.setVisibility(View.VISIBLE);
			}

			if (textView != null) {

				textView.setText(trackInfoShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {

			if (heading != null) {

				heading.setVisibility(View.GONE);
			}

			if (line != null) {

				line.setVisibility(View.GONE);
			}

			if (textView != null) {

				textView.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line);
		textView = trackInfoView.findViewById(R.id.description_text);

		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

			if (heading != null) {

				heading.setVisibility(View.VISIBLE);
			}

			if (line != null) {

				line.setVisibility(View.VISIBLE);
			}

			if (textView != null) {

				textView.setText(trackInfoDescription);
				textView.setVisibility(View.VISIBLE);

				// Posted so the offset applies after the new text is laid out; it is 0 for a fresh
				// dialog and the saved value after recreation.
				final ScrollView scrollView =
						trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null) {

					scrollView.post(new Runnable() {

						@Override
						public void run() {

							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
		else {

			if (heading != null) {

				heading.setVisibility(View.GONE);
			}

			if (line != null) {

				line.setVisibility(View.GONE);
			}

			if (textView != null) {

				textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each time a dialog shows: track info fills its views, and getting-info starts a lookup,
	 * StreamMetadataTask for live sources, FileMetadataTask for bundled files and UrlMetadataTask
	 * for anything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {

			case DIALOG_TRACK_INFO: {

				setTrackInfoViews();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {

				final AudioItem item = pendingItem;

				// With nothing to fetch, for example after a recreation with no pending item, the
				// progress dialog is removed on the next message turn.
				if (item == null) {

					if (handler != null) {

						handler.postAtTime(new Runnable() {

							@Override
							public void run() {

								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}, DISMISS_TRACK_INFO, SystemClock.uptimeMillis());
					}

					return;
				}

				if (item.source.isLive()) {

					// A stream that failed last time shows empty info without another lookup.
					if (!isNewUrl(item.url)) {

						showTrackInfo(item, Track.empty());
						break;
					}

					pendingItem = item;

					TrackInfoLoadTask.Listener listener = new TrackInfoLoadTask.Listener() {

						@Override
						public void onTrackInfoLoaded(Track track) {

							if (track == null || track == Track.empty()) {

								lastFailedUrl = item.url;
							}

							showTrackInfo(item, track);
						}
					};

					StreamMetadataTask streamTask = new StreamMetadataTask(listener);
					streamTask.resultListener = new TrackResultListener(this, item);

					pendingTask = streamTask;

					streamTask.execute(new String[] { item.url });
					break;
				}

				pendingItem = item;

				TrackInfoLoadTask.Listener trackListener = new TrackInfoLoadTask.Listener() {

					@Override
					public void onTrackInfoLoaded(Track track) {

						showTrackInfo(item, track);
					}
				};

				if (item.isLocalFile()) {

					FileMetadataTask fileTask = new FileMetadataTask(trackListener);
					fileTask.callback = new TrackInfoCallback(this, item);

					pendingTask = fileTask;

					try {

						String url = item.url;

						// The playlist is null while a saved one is still loading after a rotation.
						String folder = playlist != null ? playlist.folder : null;

						// Folder "audio" and url "a.mp3" give "audio/a.mp3"; a null or empty
						// folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

						fileTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					}
					catch (IOException ioe) {

						// When the asset cannot be opened the lookup is dropped and the dialog
						// shows empty info.
						ioe.printStackTrace();

						pendingTask = null;
						pendingItem = null;

						if (handler != null) {

							handler.postAtTime(new Runnable() {

								@Override
								public void run() {

									showTrackInfo(item, Track.empty());
								}
							}, TEXT_VIEW_RUNNABLES, SystemClock.uptimeMillis());
						}
					}

					return;
				}

				UrlMetadataTask urlTask = new UrlMetadataTask(trackListener);
				urlTask.callback = new TrackInfoCallback(this, item);

				pendingTask = urlTask;

				urlTask.execute(new String[] { item.url });
				break;
			}
		}
	}

	/**
	 * Saves the pending item, so onCreate and onPrepareDialog can restart its lookup, plus the
	 * live scroll offset of the info dialog, the refresh flags and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		AudioItem item = pendingItem;

		if (item != null) {

			outState.putParcelable(GETTING_TRACK_INFO, item);
		}

		outState.putString(LAST_BAD_7_HTML, lastFailedUrl);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {

			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {

				trackInfoScrollY = view.getScrollY();

				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(REFRESH_ACTION_VISIBLE, refreshInProgress);

		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleSubmenuItem != null) {

			SubMenu shuffleSubmenu = shuffleSubmenuItem.getSubMenu();

			if (shuffleSubmenu != null) {

				// Checks the submenu entries matching the stored modes each time the menu opens.
				ShuffleMode shuffleMode = getShuffleMode();

				MenuItem item = shuffleSubmenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (item != null) {

					item.setChecked(true);
				}
			}
		}

		MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatSubmenuItem != null) {

			SubMenu repeatSubmenu = repeatSubmenuItem.getSubMenu();

			if (repeatSubmenu != null) {

				RepeatMode repeatMode = getRepeatMode();

				int itemId = R.id.repeat_mode_off;

				switch (repeatMode) {

					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
				}

				MenuItem repeatItem = repeatSubmenu.findItem(itemId);

				if (repeatItem != null) {

					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {

		
	}

	/**
	 * Loads the ad into the same container onCreate filled.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadInto(this, layout);
	}
}
