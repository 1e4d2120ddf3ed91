/*
 * Robolectric tests for setting a bundled or remote track as ringtone, notification or alarm sound
 * from the audio screen's context menu, and for sharing what is playing. setUp mounts storage,
 * grants storage and write-settings access, binds a real AudioService and opens the screen. select
 * fires a context item whose group picks the action and whose id picks the track; the tests use
 * groups 1 to 4 for ringtone, notification, alarm and share. runService runs the
 * SetRingtoneService that select started and reports its answer. assertSoundSet then checks the
 * result through RingtoneManager and MediaStore.
 */
package com.dornenex.onepiece;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** Setting a track as ringtone, notification or alarm sound from the audio screen, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

	/**
	 * Prefix of the service's answer broadcasts, RINGTONE_SET and ERROR.
	 */
	private static final String SERVICE = "com.dornenex.onepiece.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private List<String> files, titles;
	/** A bundled track. */
	private int local;
	private Audio461902 activity;
	private AudioService player;

	@Before
	public void setUp() {
		files = Arrays.asList(app.getResources().getStringArray(R.array.Audio461902_track_files));
		// Position of the first LOCAL_FILE track, or -1 if there is none.
		local = Arrays.asList(app.getResources().getStringArray(R.array.Audio461902_track_types)).indexOf("LOCAL_FILE");
		titles = Arrays.asList(app.getResources().getStringArray(R.array.Audio461902_track_titles));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// Every track reports 10000 ms, so playback can start in the sharing test.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		player = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.dornenex.onepiece.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(null));
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		activity = Robolectric.buildActivity(Audio461902.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Drops the intents started while the screen opened, so each test sees only its own.
		while (shadowOf(app).getNextStartedService() != null) { }
	}

	private void select(int group, int track) {
		// The item id is the track's list position and the group is the action.
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		assertTrue(activity.onContextItemSelected(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the started SetRingtoneService and returns the action of its answer. */
	private String runService() throws InterruptedException {
		Intent started = shadowOf(app).getNextStartedService();
		// Fails here if select started no service or a different one.
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		// A one-slot array lets the anonymous receiver hand its answer back.
		final String[] answer = new String[1];
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { answer[0] = intent.getAction(); }
		};
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		Robolectric.buildService(SetRingtoneService.class, started).create().startCommand(0, 1);
		// Waits up to about 10 seconds, idling the looper so the local broadcast is delivered.
		for (int i = 0; i < 1000 && answer[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Unregistered so repeated calls in one test don't pile up receivers.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		return answer[0];
	}

	/** The type's default sound is a MediaStore row naming a copy of the bundled track. */
	private void assertSoundSet(int type, String directory, String column) throws IOException {
		// The type's default now points at the row the service inserted.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			// The type's public folder: on a device getExternalStoragePublicDirectory(directory).
			assertEquals(new File(Environment.getExternalStorageDirectory(), directory), copy.getParentFile());
			try (InputStream in = app.getAssets().open(
					"Audio461902/playlist_889097_714959_461902/" + files.get(local))) {
				// The copy is byte-for-byte the bundled asset.
				assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
			}
			// The row carries only its own type's flag, is not music and is no longer pending.
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(column)));
			assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_MUSIC)));
			assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
		}
	}

	private void allowWriteSettings(int mode) {
		// The screen checks this app-op before setting a sound; MODE_ERRORED makes it ask first.
		shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void setsEachSoundTypeFromBundledTrack() throws Exception {
		select(1, local);
		assertEquals(SERVICE + "RINGTONE_SET", runService());
		assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
				MediaStore.Audio.AudioColumns.IS_RINGTONE);
		select(2, local);
		assertEquals(SERVICE + "RINGTONE_SET", runService());
		assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
		select(3, local);
		assertEquals(SERVICE + "RINGTONE_SET", runService());
		assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
				MediaStore.Audio.AudioColumns.IS_ALARM);
		// Only the last toast is checked, the one for the alarm.
		assertEquals(activity.getString(R.string.sound_set, titles.get(local),
				activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedSetIsReported() throws Exception {
		// Port 0 picks a free port; each request gets a 404 with no body, so downloading the track
		// fails.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> { exchange.sendResponseHeaders(404, -1); exchange.close(); });
		server.start();
		// The screen's first item is turned into a remote file pointing at that server.
		AudioItem item = ((AudioListAdapter)activity.recyclerView.getAdapter()).playlist.getItem(0);
		item.source = AudioItem.AudioItemType.REMOTE_FILE;
		item.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.mp3";
		try {
			select(3, 0);
			assertEquals(SERVICE + "ERROR", runService());
		} finally {
			server.stop(0);
		}
		assertEquals(activity.getString(R.string.unable_to_set_sound, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void writeSettingsRefusedAsksThenSetsSoundOnReturn() throws Exception {
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		select(2, local);
		// Without write-settings access no service starts; a dialog asks the user first.
		assertNull(shadowOf(app).getNextStartedService());
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opens the system write-settings screen for a result.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// Access is granted before the result comes back, so the retried request starts the
		// service.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(SERVICE + "RINGTONE_SET", runService());
		assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
	}

	@Test
	public void liveStreamAndMissingStorageAreRefused() {
		// The bundled playlist has no live stream: the screen's first track is made one.
		((AudioListAdapter)activity.recyclerView.getAdapter()).playlist.getItem(0).source =
				AudioItem.AudioItemType.LIVE_STREAM;
		select(3, 0);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream,
				activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		// Once storage is removed, even a normal track is refused, here as a ringtone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(1, 1);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
				activity.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		// Neither refusal started the service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void sharesTrackAndWhatIsPlaying() {
		// Group 4 shares the chosen track as ACTION_SEND text.
		select(4, local);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.listening_to, titles.get(local)),
				send.getStringExtra(Intent.EXTRA_TEXT));

		// The track after it plays; Share in the options menu names it.
		int playing = (local + 1) % titles.size();
		((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(playing).performClick();
		Intent intent;
		// Only AudioService intents are handed to the real player; other started services are
		// skipped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				player.onStartCommand(intent, 0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		// The options-menu Share names the track now playing, not the one last picked from the
		// menu.
		shadowOf(activity).clickMenuItem(R.id.share);
		send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.listening_to, titles.get(playing)),
				send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
