/*
 * Robolectric tests that pick "Track info" from a track's long-press menu and check the text shown
 * in the resulting dialog. Before each test, the screen is started with its player service bound
 * and the cache service refused. Bundled-track tests register fake tag metadata for the first
 * asset. Station tests hand the screen a one-track playlist and answer its status requests from a
 * local HTTP server that counts every hit. The requests counter and the data-source transform are
 * shared across helpers; the server is stopped and the transform reset after each test.
 */
package com.dornenex.onepiece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/** "Track info" from a track's long-press menu, for a bundled track and for live stations. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Expected multi-line texts are joined with the platform separator, matching how the dialog's
	 * lines are compared.
	 */
	private static final String NL = System.getProperty("line.separator");

	private ActivityController<Audio461902> controller;
	private Audio461902 activity;
	private HttpServer station;
	/**
	 * Counts every request that reaches the station's status page, so a test can prove a second
	 * lookup made none.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void startScreen() {
		// The screen binds its player service; the download cache plays no part here.
		Application app = RuntimeEnvironment.getApplication();
		// The start intent resolves to a binder from a real AudioService, so the screen's
		// bindService call connects.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.dornenex.onepiece.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
		// Binding the cache service fails, keeping downloads out of these tests.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		controller = Robolectric.buildActivity(Audio461902.class).setup();
		activity = controller.get();
		// Runs work posted during setup, such as the service connection callback.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stopStation() {
		// The station is null when a test started none or already stopped it.
		if (station != null) station.stop(0);
		// Clears the descriptor transform set by bundledTrackInfo so it cannot affect a later
		// test.
		DataSource.reset();
	}

	@Test
	public void bundledTrackShowsTitleTagsAndDescription() throws Exception {
		assertBundledTrackInfo(bundledTrackInfo());
	}

	@Test
	public void trackInfoDialogSurvivesRotation() throws Exception {
		Dialog before = bundledTrackInfo();
		// recreate replaces the activity; the activity field still refers to the old one, whose
		// resources give the same strings.
		controller.recreate();
		// Robolectric keeps managed dialogs itself and restores none; the new screen creates and
		// prepares the dialog that was showing, as the framework does after a rotation.
		controller.get().showDialog(Audio461902.DIALOG_TRACK_INFO);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog after = ShadowDialog.getLatestDialog();
		assertNotSame(before, after);
		assertBundledTrackInfo(after);
	}

	@Test
	public void lookupPendingOverARotationWhileTheSavedPlaylistLoadsShowsTheTrack() throws Exception {
		// An empty saved playlist file makes the screen start loading the saved playlist.
		activity.openFileOutput("Audio461902_playlist.json", 0).close();
		// The executor drops every task, so that load never finishes and the lookup stays pending
		// across the rotation.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(Audio461902.TRACK_INFO_MENU_ID);
		activity.onContextItemSelected(item);
		controller.recreate();
		// The new screen shows the waiting dialog as a restore would; once the looper idles, the
		// first bundled title must appear.
		controller.get().showDialog(Audio461902.DIALOG_GETTING_TRACK_INFO);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getResources().getStringArray(R.array.Audio461902_track_titles)[0],
				text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void liveStreamShowsStationStatusAndSong() throws Exception {
		String url = startStation(exchange -> {
			byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
					+ "3,1,7,100,2,128,Band - Song, Live</body></html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		Dialog dialog = trackInfo(showPlaylistOf(AudioItem.AudioItemType.LIVE_STREAM, url, "Radio One"));

		// The title is the station name, a blank line, then the song.
		assertEquals("Radio One" + NL + NL + "Band - Song, Live", text(dialog, R.id.title_text));
		assertEquals(activity.getString(R.string.metadata_status_online) + NL
				+ activity.getString(R.string.metadata_current_listeners, 3, 2) + NL
				+ activity.getString(R.string.metadata_peak_listeners, 7) + NL
				+ activity.getString(R.string.metadata_max_listeners, 100) + NL
				+ activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void stationThatDoesNotAnswerShowsTitleAloneAndIsNotAskedAgain() throws Exception {
		// The station hangs up without an answer.
		String url = startStation(exchange -> exchange.close());
		int position = showPlaylistOf(AudioItem.AudioItemType.LIVE_STREAM, url, "Radio Two");

		Dialog dialog = trackInfo(position);
		assertEquals("Radio Two", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		int asked = requests.get();
		// At least one request must have reached the status page before the dialog showed.
		assertTrue(asked > 0);

		dialog.dismiss();
		dialog = trackInfo(position);
		assertEquals("Radio Two", text(dialog, R.id.title_text));
		// The second lookup for the same track makes no further request.
		assertEquals(asked, requests.get());
	}

	@Test
	public void trackWithoutTitleShowsPlaceholder() throws Exception {
		Dialog dialog = trackInfo(
				showPlaylistOf(AudioItem.AudioItemType.REMOTE_FILE, "http://127.0.0.1:9/a.mp3", ""));
		assertEquals(activity.getString(R.string.track_has_no_title), text(dialog, R.id.title_text));
	}

	@Test
	public void stationFailuresAreReportedWithTheirCodes() throws Exception {
		String url = startStation(exchange -> {
			// A length of 0 tells HttpServer to send a chunked body of any length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html><body>No status here</body></html>".getBytes("UTF-8"));
			exchange.close();
		});
		assertEquals(StreamMetadataTask.ERROR_UNPARSABLE, statusError(url));
		// With the server stopped, the same URL can no longer connect, so the code becomes
		// ERROR_CONNECTION. Setting the field to null stops the after-test hook from stopping it
		// again.
		station.stop(0);
		station = null;
		assertEquals(StreamMetadataTask.ERROR_CONNECTION, statusError(url));
	}

	/** Runs the station lookup on its own; returns the error code its ResultListener got. */
	private int statusError(String url) throws Exception {
		// Uses an array so the listener can write to it; 0 means no answer yet, and a loaded track
		// writes 1 so the wait ends.
		final int[] error = { 0 };
		StreamMetadataTask task = new StreamMetadataTask(track -> { });
		task.resultListener = new StreamMetadataTask.ResultListener() {
			@Override
			public void onTrackLoaded(Track track) { error[0] = 1; }

			@Override
			public void onError(String failed, int code) {
				assertEquals(url, failed);
				error[0] = code;
			}
		};
		task.execute(url);
		// Waits up to about 5 seconds, idling the main looper so the task's result is delivered.
		// It returns 0 if nothing arrives.
		for (int i = 0; i < 500 && error[0] == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return error[0];
	}

	private Dialog bundledTrackInfo() throws Exception {
		String[] files = activity.getResources().getStringArray(R.array.Audio461902_track_files);
		AssetFileDescriptor file =
				activity.getAssets().openFd("Audio461902/playlist_889097_714959_461902/" + files[0]);
		// The screen opens the asset anew; its descriptor is known here by its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		DataSource source =
				DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		// Tags are registered for that source, so the screen's retriever reports them for the
		// first track.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best Of");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		return trackInfo(0);
	}

	private void assertBundledTrackInfo(Dialog dialog) {
		assertEquals(activity.getResources().getStringArray(R.array.Audio461902_track_titles)[0],
				text(dialog, R.id.title_text));
		assertEquals("The Band", text(dialog, R.id.artist_text));
		assertEquals("Best Of", text(dialog, R.id.album_text));
		assertEquals("1999", text(dialog, R.id.year_text));
		// A bundled track has no station status, so that view stays hidden.
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals(activity.getResources().getStringArray(R.array.Audio461902_track_descriptions)[0],
				text(dialog, R.id.description_text));
	}

	private String startStation(HttpHandler handler) throws Exception {
		// Port 0 lets the system choose a free port, read back below.
		station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is served; each request is counted before the test's handler answers it.
		station.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			handler.handle(exchange);
		});
		station.start();
		// The URL has no path; the lookup adds /7.html itself.
		return "http://127.0.0.1:" + station.getAddress().getPort();
	}

	/** Hands the screen a playlist of one track, as the playlist manager does; returns its position. */
	private int showPlaylistOf(AudioItem.AudioItemType type, String url, String title) {
		AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
		item.type = type;
		item.url = url;
		item.title = title;
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
		builder.path = "Audio461902/playlist_889097_714959_461902";
		builder.items = Collections.singletonList(item.build());
		// The playlist is set where the screen reads it. The broadcast below, with the default
		// category, tells the screen it is loaded.
		Audio461902_PlaylistManager.setCurrentPlaylist(builder.build());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(
				new Intent("com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.PLAYLIST_LOADED")
						.addCategory(Intent.CATEGORY_DEFAULT));
		// Delivers the broadcast so the screen shows the new playlist before the menu is used.
		shadowOf(Looper.getMainLooper()).idle();
		// The playlist holds one track, so its position is 0.
		return 0;
	}

	/** Picks "Track info" in the long-press menu of the track and waits for the info dialog. */
	private Dialog trackInfo(int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		// The menu item id carries the track position; the group id selects the track-info action.
		item.setGroupId(Audio461902.TRACK_INFO_MENU_ID);
		activity.onContextItemSelected(item);
		// Polls for about 5 seconds, because station lookups finish on a background thread. Only a
		// showing AlertDialog counts as the info dialog.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing()) return dialog;
			Thread.sleep(10);
		}
		throw new AssertionError("no track info dialog");
	}

	/** The text of a visible view of the dialog; null when the view is hidden. */
	private static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// Hidden views yield null, so tests can check that a section was left out.
		return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : null;
	}
}
