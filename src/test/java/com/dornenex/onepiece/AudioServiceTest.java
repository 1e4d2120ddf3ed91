/*
 * Tests playback through the audio screen with a real AudioService behind it: setUp builds the
 * service, registers its binder for the screen's bind intent, makes the cache service unbindable
 * and opens the screen. Taps, clicks and menu picks start intents on the app, and forward hands
 * those for AudioService to it and idles the main looper; idleFor advances the looper clock, which
 * moves the shadow MediaPlayer's position and ends tracks. Every track reports DURATION
 * milliseconds. The playlist is the screen's own, with titles such as Morning Tide, Harbour Lights
 * and Open Sea in rows 0 to 2. longPressAndPick is static so AudioCacheTest can reuse it.
 */
package com.dornenex.onepiece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dornenex.onepiece.AudioService.PlaybackState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the audio screen with a real AudioService behind it: the screen binds to the service
 * and its started intents are handed to the service; MediaPlayer runs on Robolectric's shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Length the shadow player reports for every track, 10000 ms, shown as 0:10 on screen.
	 */
	private static final int DURATION = 10000;

	private Application app;
	private AudioService service;
	private Audio461902 activity;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(DURATION, 0));
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioService.class).create().get();
		// The screen's bind with the START action is connected to the service's own binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.dornenex.onepiece.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), service.onBind(null));
		// The download cache plays no part here.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		activity = Robolectric.buildActivity(Audio461902.class).setup().get();
		idle();
	}

	@Test
	public void tapPlaysPauseBlinksPlayResumesSeekMovesStopClears() {
		// Row 0 is Morning Tide; tap forwards the play intent to the service.
		tap(0);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Morning Tide", text(R.id.track_title));
		assertShowsPause(true);
		SeekBar bar = (SeekBar)activity.findViewById(R.id.seekbar);
		assertEquals(DURATION, bar.getMax());
		assertEquals("0:10", text(R.id.time_total));
		// 3.1 seconds of looper time take the shown time to 0:03 and the bar to at least 3000.
		idleFor(3100);
		assertEquals("0:03", text(R.id.time_current));
		assertTrue(bar.getProgress() >= 3000);

		click(R.id.pause);
		assertEquals(PlaybackState.Paused, service.getPlaybackState());
		assertShowsPause(false);
		int position = service.getPosition();
		// Visibility of the current time is sampled four times, 500 ms apart; both VISIBLE and
		// INVISIBLE must appear, while the position stays where pause left it.
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			idleFor(500);
			seen.add(activity.findViewById(R.id.time_current).getVisibility());
		}
		assertTrue("time blinks while paused", seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
		assertEquals(position, service.getPosition());

		click(R.id.play);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertShowsPause(true);
		// A position not below the paused one shows playback resumed, not restarted from 0.
		assertTrue("resumed, not restarted", service.getPosition() >= position);

		// Calls the listener with fromUser true, as a drag to 7000 ms would.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
		idle();
		assertEquals(7000, service.getPosition());
		assertEquals(7000, bar.getProgress());
		assertEquals("0:07", text(R.id.time_current));

		// The stop menu item starts an intent that forward delivers; afterwards the service has no
		// track and reports position -1.
		shadowOf(activity).clickMenuItem(R.id.stop);
		forward();
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		assertShowsPause(false);
	}

	@Test
	public void nextAndPreviousFollowThePlayOrder() {
		tap(0);
		// Next from row 0 moves to index 1.
		click(R.id.next);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Harbour Lights", text(R.id.track_title));
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		// Two presses of prev from index 1 go to 0 and then wrap to the last row, Open Sea.
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("wraps round", "Open Sea", text(R.id.track_title));

		// Shuffle on, until its order is not the list's order turned round.
		click(R.id.indicator_shuffle);
		List<AudioItem> items = service.getPlaylist().items;
		List<AudioItem> order = service.getPlaylist().shuffledItems;
		// With three tracks a shuffled cycle either keeps the list's cyclic order or reverses it;
		// if the item after items[0] in the shuffle is items[1], the order is kept, so shuffle is
		// toggled off and on for a new one until it is reversed.
		while (order.get((order.indexOf(items.get(0)) + 1) % 3) == items.get(1)) {
			click(R.id.indicator_shuffle);
			click(R.id.indicator_shuffle);
			order = service.getPlaylist().shuffledItems;
		}
		AudioItem current = service.getCurrentItem();
		click(R.id.next);
		// Next follows the shuffled order, and the list's order would have given another track.
		assertSame(order.get((order.indexOf(current) + 1) % 3), service.getCurrentItem());
		assertNotSame(items.get((items.indexOf(current) + 1) % 3), service.getCurrentItem());
		assertEquals(service.getCurrentItem().title, text(R.id.track_title));
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		// The first press of repeat selects ONE_TRACK.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		tap(1);
		// 500 ms past the end, the same track is playing again from near 0.
		idleFor(DURATION + 500);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Harbour Lights", service.getTitle());
		assertTrue("restarted", service.getPosition() <= 500);

		// The second press selects ALL_TRACKS, so the end of the last row wraps to row 0.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		tap(2);
		idleFor(DURATION + 500);
		assertEquals("wraps round", "Morning Tide", text(R.id.track_title));

		// The third press turns repeat OFF: row 1 ends into row 2, and the end of row 2 stops
		// playback with no track shown.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		tap(1);
		idleFor(DURATION + 500);
		assertEquals("Open Sea", text(R.id.track_title));
		idleFor(DURATION);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		assertShowsPause(false);
	}

	@Test
	public void unplayableSourceShowsErrorInTitle() {
		// A URL the shadow player cannot open fails at once; the title shows the error with the
		// track's name.
		service.getPlaylist().items.get(1).url = "missing.mp3";
		tap(1);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(activity.getString(R.string.unable_to_play_track, "Harbour Lights"), text(R.id.track_title));

		// Every source now schedules an error 1000 ms in, which the 1500 ms of looper time pass.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			MediaInfo info = new MediaInfo(DURATION, 0);
			info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		tap(0);
		idleFor(1500);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(activity.getString(R.string.unable_to_play_track, "Morning Tide"), text(R.id.track_title));
		assertShowsPause(false);
	}

	@Test
	public void playWhenCachedGetsItsPlaylistLoadedFirst() {
		Playlist list = service.getPlaylist();
		// The service loses its playlist; forward drains anything already started.
		service.setPlaylist(null);
		forward();
		// A play intent for index 2 that carries the playlist id and a pending intent for loading
		// the playlist.
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra("com.dornenex.onepiece.extra.TRACK_INDEX", 2);
		play.putExtra("com.dornenex.onepiece.extra.PLAYLIST_ID", list.id);
		play.putExtra("com.dornenex.onepiece.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
				Audio461902_PlaylistManager.createLoadIntent(app, "Audio461902_playlist.json"), 0));
		service.onStartCommand(play, 0, 1);
		// With no playlist, the service first sends the load intent and plays nothing.
		assertEquals("com.dornenex.onepiece.Audio461902.PlaylistManager.action.LOAD",
				shadowOf(app).getNextStartedService().getAction());
		assertFalse(service.hasTrack());

		// Reporting the loaded playlist makes the service take it and play index 2, Open Sea.
		AudioService.playlistLoaded(list);
		idle();
		assertSame(list, service.getPlaylist());
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Open Sea", text(R.id.track_title));
	}

	@Test
	public void playingTrackMenuPausesRewindsAndStopsAndAnotherTrackPlays() {
		tap(1);
		idleFor(3000);
		// While playing, the menu offers pause, stop and rewind but no play; the list is in
		// controls' fixed order.
		assertEquals(Arrays.asList(R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
				R.string.audio_context_menu_rewind), controls(longPressAndPick(activity, 1, R.string.audio_context_menu_pause)));
		forward();
		assertEquals(PlaybackState.Paused, service.getPlaybackState());
		// When paused, the menu no longer offers pause.
		assertFalse(longPressAndPick(activity, 1, R.string.audio_context_menu_rewind)
				.contains(activity.getString(R.string.audio_context_menu_pause)));
		forward();
		assertEquals(0, service.getPosition());
		longPressAndPick(activity, 1, R.string.audio_context_menu_stop);
		forward();
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());

		// Another row's menu while stopped offers only play, which starts that row.
		assertEquals(Arrays.asList(R.string.audio_context_menu_play), controls(longPressAndPick(activity, 0, R.string.audio_context_menu_play)));
		forward();
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Morning Tide", text(R.id.track_title));
	}

	@Test
	public void goToCurrentTrackScrollsToItsRow() {
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// With no current track the menu item shows a toast and does nothing else.
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		tap(2);
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		// A screen with room for one row.
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				list.getChildAt(0).getHeight()));
		// With room for one row, only row 0 is visible after scrolling to the top.
		list.scrollToPosition(0);
		idleFor(100);
		assertEquals(0, activity.layoutManager.findLastVisibleItemPosition());
		// Clears the earlier toast so the count below covers only the second pick.
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		idleFor(100);
		// Row 2, the playing track, is now at the top, and no toast was shown.
		assertEquals(2, activity.layoutManager.findFirstVisibleItemPosition());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** The play-control entries of a track's menu, as string ids. */
	private List<Integer> controls(List<String> entries) {
		// Checks the four ids in a fixed order, play, pause, stop, rewind, so the result does not
		// depend on the menu's own order.
		List<Integer> found = new ArrayList<>();
		for (int id : new int[] { R.string.audio_context_menu_play, R.string.audio_context_menu_pause,
				R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind }) {
			if (entries.contains(activity.getString(id))) {
				found.add(id);
			}
		}
		return found;
	}

	/** Long-presses a row, picks the entry of the context menu that opens and returns its entries. */
	static List<String> longPressAndPick(Audio461902 activity, int row, int entry) {
		// The long press must be handled; idling lets the menu dialog appear, and the latest
		// dialog is taken as that menu.
		assertTrue(((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			entries.add(menu.getListView().getItemAtPosition(i).toString());
		}
		// Fails with the full entry list if the wanted text is missing; after the click the looper
		// runs the choice's work.
		int index = entries.indexOf(activity.getString(entry));
		assertTrue("no menu entry " + activity.getString(entry) + " in " + entries, index >= 0);
		shadowOf(menu).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
		return entries;
	}

	private void tap(int row) {
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		// A row tap starts an intent, so forward runs right after it.
		list.getChildAt(row).performClick();
		forward();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		forward();
	}

	// Hands the intents the screen started for AudioService to it, then lets the main looper run.
	private void forward() {
		Intent intent;
		// Every intent gets start id 1; intents for other services are dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, 1);
			}
		}
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String text(int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * The two buttons take turns: one VISIBLE while the other is GONE.
	 */
	private void assertShowsPause(boolean pause) {
		assertEquals(pause ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(pause ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}
}
