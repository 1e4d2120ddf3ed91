/*
 * Robolectric tests for the audio screen's playlist: how it is listed, saved on stop, loaded on
 * start, rebuilt when stale or missing, and refreshed, plus unit checks of Playlist, FileTask and
 * AudioItem. setUp binds the screen to a real AudioService and resets the manager's static
 * playlist and the LocalBroadcastManager singleton. It then records each manager broadcast in
 * seen. The await helper drives the manager service: it runs each intent started for it and idles
 * the main looper until the expected broadcast shows up in seen. seed saves a built playlist
 * through the manager, and read loads that file back through FileTask.
 */
package com.dornenex.onepiece;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.dornenex.onepiece.Playlist.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** The audio screen's playlist: listed, saved, loaded, rebuilt, refreshed; and its rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Common prefix of the manager's broadcast actions; the receiver strips it, and seed derives
	 * the SAVE action name from it.
	 */
	private static final String B = "com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.";
	/**
	 * Written by seed and by the screen, read back by read, and passed to the manager's load
	 * intent.
	 */
	private static final String FILE = "Audio461902_playlist.json";
	private Application app;
	private AudioService player;
	/**
	 * Action suffixes in arrival order; await removes one entry per match, so a broadcast sent
	 * twice needs two awaits, as in the saved-on-stop test.
	 */
	private final List<String> seen = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The screen runs against the real player; the download cache plays no part here.
		player = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.dornenex.onepiece.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(null));
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		// Both singletons outlive a test: drop the last test's playlist and receivers.
		Audio461902_PlaylistManager.setCurrentPlaylist(null);
		// The singleton field is private and static, so it is cleared by reflection; the next
		// getInstance builds a fresh manager with no receivers from earlier tests.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(B + a);
		}
		// A filter rejects any intent carrying a category it lacks, so this lets broadcasts tagged
		// with the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For example B + "PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
				seen.add(intent.getAction().substring(B.length()));
			}
		}, filter);
	}

	@Test
	public void screenListsEveryTrackByTitleAndOpensItsMenu() {
		Audio461902 activity = Robolectric.buildActivity(Audio461902.class).setup().get();
		assertEquals(Arrays.asList(titles()), rows(activity));

		// A long press opens the screen's context menu for that track.
		assertTrue(row(activity, 1).performLongClick());
		// The long press posts the dialog on the main looper; idling shows it before it is
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(titles()[1], shadowOf(menu).getTitle().toString());
		// The first entry of the track's menu is the track-info item.
		assertEquals(activity.getString(R.string.audio_context_menu_track_info),
				menu.getListView().getAdapter().getItem(0).toString());
	}

	@Test
	public void playlistIsSavedOnStopAndLoadedOnStart() throws Exception {
		// Saves every bundled track with row 1 current, so the screen has a file to load.
		seed(titles().length, 1);
		ActivityController<Audio461902> first = Robolectric.buildActivity(Audio461902.class).setup();
		await("PLAYLIST_LOADED");
		assertEquals(Arrays.asList(titles()), rows(first.get()));
		assertEquals(1, boldRow(first.get()));
		await("PLAYLIST_SAVED");	// the loaded list is written back

		// Clicking row 2 makes it current; the later read expects currentIndex 2 in the file
		// written on stop.
		row(first.get(), 2).performClick();
		// Stopping the screen triggers the second save awaited below.
		first.pause().stop();
		await("PLAYLIST_SAVED");
		assertEquals(2, read().currentIndex);

		// A fresh screen loads the file written on stop and marks the same row bold.
		Audio461902 second = Robolectric.buildActivity(Audio461902.class).setup().get();
		await("PLAYLIST_LOADED");
		assertEquals(Arrays.asList(titles()), rows(second));
		assertEquals(2, boldRow(second));
	}

	@Test
	public void fileOverADayOldIsRebuiltAndSaved() throws Exception {
		seed(1, 0);
		JSONObject json = new JSONObject(new String(bytes(app.openFileInput(FILE)), StandardCharsets.UTF_8));
		// 25 hours back puts the file past the one-day limit, so the load is refused and the
		// playlist rebuilt from resources.
		json.put("savedAt", System.currentTimeMillis() - 25 * 3600 * 1000L);
		try (OutputStream out = app.openFileOutput(FILE, 0)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		Audio461902 activity = Robolectric.buildActivity(Audio461902.class).setup().get();
		await("PLAYLIST_NOT_LOADED");
		await("PLAYLIST_EXPANDED");
		assertEquals(Arrays.asList(titles()), rows(activity));
		await("PLAYLIST_SAVED");
		Playlist saved = read();
		assertEquals(titles().length, saved.size());
		assertEquals("Audio461902/playlist_889097_714959_461902", saved.folder);
		// The rebuilt playlist gets a fresh timestamp, within a minute of now.
		assertTrue(System.currentTimeMillis() - saved.timestamp < 60000);
	}

	@Test
	public void playWaitingForAPlaylistWithNoSavedFilePlaysFromTheRebuiltOne() throws Exception {
		// Each track reports a 10000 ms duration, so the player can prepare it.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(10000, 0));
		Robolectric.buildActivity(Audio461902.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		String id = player.getPlaylist().id;
		// With its playlist cleared, the player must obtain playlist id through the load intent.
		player.setPlaylist(null);
		while (shadowOf(app).getNextStartedService() != null);
		Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class);
		play.putExtra("com.dornenex.onepiece.extra.TRACK_INDEX", 2);
		play.putExtra("com.dornenex.onepiece.extra.PLAYLIST_ID", id);
		// Nothing was seeded, so this load fails with PLAYLIST_NOT_LOADED and the manager expands
		// the playlist from resources instead.
		play.putExtra("com.dornenex.onepiece.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(app, 1, Audio461902_PlaylistManager.createLoadIntent(app, FILE), 0));
		// Delivered straight to the bound player rather than through the queue.
		player.onStartCommand(play, 0, 1);
		await("PLAYLIST_NOT_LOADED");
		await("PLAYLIST_EXPANDED");
		assertEquals(titles().length, player.getPlaylist().size());
		assertEquals(titles()[2], player.getCurrentItem().title);
	}

	@Test
	public void refreshReExpandsAndHidesItsSpinner() throws Exception {
		seed(1, 0);
		Audio461902 activity = Robolectric.buildActivity(Audio461902.class).setup().get();
		await("PLAYLIST_LOADED");
		assertEquals(1, rows(activity).size());
		MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(activity.onOptionsItemSelected(refresh));
		// While the refresh runs, the item shows a spinner as its action view; it is cleared once
		// the expanded playlist arrives.
		assertNotNull(refresh.getActionView());
		await("PLAYLIST_EXPANDED");
		assertNull(refresh.getActionView());
		assertEquals(Arrays.asList(titles()), rows(activity));
	}

	@Test
	public void advanceAndPreviousFollowRepeatAndShuffle() {
		// Three tracks, starting on the last one.
		Playlist p = build(3, 2);
		p.repeatMode = RepeatMode.OFF;
		// With repeat off, a natural end on the last track stops there, while a manual advance
		// wraps to 0 and previous wraps back to 2.
		assertFalse(p.advance(PlaylistAdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.advance(PlaylistAdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = RepeatMode.ONE_TRACK;
		// ONE_TRACK replays index 2 on a track end; ALL_TRACKS wraps it to 0.
		assertTrue(p.advance(PlaylistAdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = RepeatMode.ALL_TRACKS;
		assertTrue(p.advance(PlaylistAdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());

		// Shuffled play order 2, 0, 1.
		p.shuffleMode = ShuffleMode.SHUFFLE;
		p.shuffledItems = new ArrayList<>(Arrays.asList(p.getItem(2), p.getItem(0), p.getItem(1)));
		p.repeatMode = RepeatMode.OFF;
		// Indexes stay positions in the unshuffled list; advancing follows the shuffled order, so
		// 2 leads to 0, 0 to 1, and 1 is the end of play.
		p.setCurrentIndex(2);
		assertTrue(p.advance(PlaylistAdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.advance(PlaylistAdvanceReason.TRACK_ENDED));
		assertEquals(1, p.getCurrentIndex());
		assertFalse(p.advance(PlaylistAdvanceReason.TRACK_ENDED));
		assertTrue(p.previous());
		assertEquals(0, p.getCurrentIndex());

		// With no tracks and index -1, neither direction can move.
		Playlist empty = build(0, -1);
		assertFalse(empty.advance(PlaylistAdvanceReason.MANUAL));
		assertFalse(empty.previous());
	}

	@Test
	public void fileTaskWritesAndReadsBackAPlaylist() throws Exception {
		Playlist p = build(3, 1);
		p.shuffleMode = ShuffleMode.SHUFFLE;
		p.getItem(0).album = "Album";
		// Snapshots the playlist; write serialises it together with savedAt.
		FileTask task = new FileTask(p);
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("t.json", 0))) {
			task.write(out);
		}
		FileTask in = new FileTask();
		in.read(app, "t.json");
		assertEquals(FileTask.State.DONE, in.state);
		assertEquals(task.savedAt, in.savedAt);
		Playlist q = new Playlist(in, app);
		assertTrue(q.matches(p));
		assertEquals(p.folder, q.folder);
		assertEquals(PlaylistSource.AUTOMATIC, q.source);
		assertEquals(ShuffleMode.SHUFFLE, q.shuffleMode);
		assertEquals(p.timestamp, q.timestamp);
		assertEquals(1, q.getCurrentIndex());
		assertEquals("Album", q.getItem(0).album);
		for (int i = 0; i < 3; i++) {
			assertTrue(AudioItem.isSameItem(p.getItem(i), q.getItem(i)));
			assertEquals(p.getItem(i).title, q.getItem(i).title);
			assertEquals(p.shuffledItems.get(i).url, q.shuffledItems.get(i).url);
		}

		// A missing file surfaces as FileNotFoundException rather than as a task state.
		try {
			new FileTask().read(app, "missing.json");
			fail();
		}
		catch (FileNotFoundException expected) {
		}
		try (OutputStream out = app.openFileOutput("bad.json", 0)) {
			out.write("not json".getBytes(StandardCharsets.UTF_8));
		}
		// Unparsable content does not throw; the task ends in the ERROR state.
		FileTask bad = new FileTask();
		bad.read(app, "bad.json");
		assertEquals(FileTask.State.ERROR, bad.state);
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = build(1, 0).getItem(0);
		item.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds so the creator reads from the start of what was written.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertTrue(AudioItem.isSameItem(item, copy));
		assertEquals(item.title, copy.title);
		assertEquals(item.description, copy.description);
		assertEquals("Artist", copy.artist);
		// The first bundled track is a local file, and the parcel keeps that.
		assertTrue(copy.isLocalFile());
	}

	private String[] titles() {
		return app.getResources().getStringArray(R.array.Audio461902_track_titles);
	}

	/** A playlist of the first count tracks of the arrays, as the manager builds it. */
	private Playlist build(int count, int current) {
		PlaylistBuilder builder = new PlaylistBuilder(Audio461902.class.getName(), null);
		// Asset folder of the bundled tracks, also checked as the rebuilt playlist's folder.
		builder.path = "Audio461902/playlist_889097_714959_461902";
		builder.currentIndex = current;
		String[][] arrays = new String[4][];
		int[] ids = {R.array.Audio461902_track_files, R.array.Audio461902_track_titles,
				R.array.Audio461902_track_descriptions, R.array.Audio461902_track_types};
		for (int i = 0; i < 4; i++) {
			arrays[i] = Arrays.copyOf(app.getResources().getStringArray(ids[i]), count);
		}
		return builder.addTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build();
	}

	/** Has the manager save such a playlist, as the screen's SAVE does. */
	private void seed(int count, int current) throws Exception {
		Audio461902_PlaylistManager.setCurrentPlaylist(build(count, current));
		// Replacing "broadcast." with "action.SAVE" turns B into the manager's
		// ...PlaylistManager.action.SAVE action.
		Intent save = new Intent(B.replace("broadcast.", "action.SAVE"), null, app, Audio461902_PlaylistManager.class);
		save.putExtra("com.dornenex.onepiece.PlaylistManager.extra.FILENAME", FILE);
		app.startService(save);
		await("PLAYLIST_SAVED");
	}

	/** Runs every intent started for the manager until the broadcast arrives. */
	private void await(String broadcast) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!seen.remove(broadcast)) {
			assertTrue("no " + broadcast + " in " + seen, System.currentTimeMillis() < end);
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null && Audio461902_PlaylistManager.class.getName().equals(next.getComponent().getClassName())) {
				Robolectric.buildService(Audio461902_PlaylistManager.class, next).create().startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private Playlist read() throws IOException {
		FileTask task = new FileTask();
		task.read(app, FILE);
		return new Playlist(task, app);
	}

	private static RecyclerView list(Audio461902 activity) {
		// Idles first so pending adapter updates land before the list is laid out.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		// A fixed 1080 by 4000 layout creates view holders; a row below that height would have
		// none, and row would then fail.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		return list;
	}

	private static TextView row(Audio461902 activity, int position) {
		return (TextView)list(activity).findViewHolderForAdapterPosition(position).itemView;
	}

	private static List<String> rows(Audio461902 activity) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
			titles.add(row(activity, i).getText().toString());
		}
		return titles;
	}

	/**
	 * Returns the single bold row, or -1 if none is bold; a second bold row fails the test.
	 */
	private static int boldRow(Audio461902 activity) {
		int bold = -1;
		for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
			Typeface face = row(activity, i).getTypeface();
			if (face != null && (face.getStyle() & Typeface.BOLD) != 0) {
				assertEquals(-1, bold);
				bold = i;
			}
		}
		return bold;
	}

	/**
	 * Reads in 4 KB chunks until end of stream, then closes the stream.
	 */
	private static byte[] bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
