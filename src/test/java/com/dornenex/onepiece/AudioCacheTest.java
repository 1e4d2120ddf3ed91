/*
 * Exercises the audio screen's download-cache menu end to end, against a local HTTP server that
 * serves a fixed random song, an HTML page for names ending in page.mp3, or a response that stalls
 * partway for stall.mp3. Each test calls startScreen, which builds the cache and player services,
 * registers their binders and opens the screen; publish then hands the screen a playlist of server
 * URLs, and menu picks long-press entries. Intents the app starts are drained by pump and passed
 * by forward to one instance per worker class, with the main looper idled between checks until a
 * condition holds or 15 seconds pass. A receiver registered in setUp records progress, error and
 * save broadcasts, which last and heardSaved read back.
 */
package com.dornenex.onepiece;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dornenex.onepiece.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives the audio screen's cache menu entries against a real AudioCacheService and its
 * worker services, which get the intents the app starts; tracks come from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Prefix of the download broadcast actions; setUp appends PROGRESS and ERROR to it for the
	 * recorder's filter.
	 */
	private static final String DL = "com.dornenex.onepiece.FileDownloader.broadcast.";
	private static final String SAVED = "com.dornenex.onepiece.AudioCacheSaver.broadcast.SAVED";
	/**
	 * Prefix of extra names, joined with names such as PROGRESS_BYTES, TOTAL_BYTES, ERROR_MESSAGE
	 * and FILENAME when reading broadcasts.
	 */
	private static final String X = "com.dornenex.onepiece.extra.";
	/**
	 * Body of every non-HTML answer, filled in setUp; the first test compares the downloaded file
	 * with it byte for byte and expects its length, 300000, as the reported total.
	 */
	private static final byte[] SONG = new byte[300000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the stall.mp3 handler after its first 8192 bytes; the cancel test or tearDown counts
	 * it down so the server thread finishes instead of waiting up to 20 seconds.
	 */
	private final CountDownLatch resume = new CountDownLatch(1);
	/**
	 * Every broadcast the recorder received, in arrival order; last scans it for the latest of an
	 * action.
	 */
	private final List<Intent> heard = new CopyOnWriteArrayList<>();
	/**
	 * Each data source the shadow MediaPlayer was asked about, appended by the provider set in
	 * setUp; the play test checks the first one.
	 */
	private final List<DataSource> played = new CopyOnWriteArrayList<>();
	/**
	 * Worker services keyed by class name; startScreen clears it so a restarted screen gets new
	 * instances.
	 */
	private final Map<String, Service> workers = new HashMap<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) { heard.add(intent); }
	};
	private HttpServer server;
	private ServiceController<AudioCacheService> cacheController;
	private AudioCacheService cache;
	private AudioService audio;
	private ActivityController<Audio461902> screen;
	/**
	 * Shared counter, so every onStartCommand call from forward gets a distinct, rising start id
	 * across all services.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Storage is reported mounted; the first test expects the cached file under the external
		// storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source the player opens is recorded and reported as 10 seconds long with no error.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new MediaInfo(10000, 0); });
		// The fixed seed gives SONG the same bytes on every run.
		new Random(7).nextBytes(SONG);
		// Port 0 lets the system choose a free port; url reads the chosen one back from
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool runs each exchange on its own thread, so a stalled stall.mp3 answer does
		// not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A name ending in page.mp3 gets an HTML sign-in page with an HTML content type; the
			// cancel test expects the download of it to fail on that type.
			boolean html = path.endsWith("page.mp3");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			byte[] body = html ? "<html><body>Sign in</body></html>".getBytes() : SONG;
			// The full length is declared up front even when the body is sent in two parts, so the
			// client always knows the total size.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			int sent = 0;
			// For stall.mp3, 8192 bytes are flushed first and the rest waits on resume, which
			// keeps that download in DOWNLOADING long enough for the test to cancel it.
			if (path.endsWith("stall.mp3")) {
				sent = 8192;
				out.write(body, 0, sent);
				out.flush();
				try {
					resume.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			// Sends what remains: the whole body when sent is 0, or the bytes after the first 8192
			// for stall.mp3.
			out.write(body, sent, body.length - sent);
			exchange.close();
		});
		server.start();
		// Cache maps are static and outlive a test; a new process starts without them.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		// The screen-specific map name is cleared too, because the merge test writes a file under
		// that name.
		AudioCacheService.putCacheMap("Audio461902_cache.dat", null);
		// Only progress, error and saved broadcasts are recorded; CATEGORY_DEFAULT is added
		// because an intent matches a filter only if the filter lists every category the intent
		// carries.
		IntentFilter filter = new IntentFilter(DL + "PROGRESS");
		filter.addAction(DL + "ERROR");
		filter.addAction(SAVED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		// Releases any stalled handler before the server stops, so its thread does not sit in
		// await.
		resume.countDown();
		stopAll();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
	}

	@Test
	public void cacheDownloadsWithProgressSavesTheMapAndARestartLoadsItBack() throws Exception {
		startScreen();
		publish("a.mp3", "b.mp3");
		String key = url("a.mp3");
		menu(0, R.string.audio_context_menu_download);
		// Waits until a SAVED broadcast names the shared map file, meaning the download finished
		// and the map was written.
		pump(() -> heardSaved("audio_cache.dat"));
		assertTrue(shadowOf(cache).isForegroundStopped());

		// Offline no download starts, so the service leaves the foreground as it was.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, the download of the second row starts nothing.
		menu(1, R.string.audio_context_menu_download);
		assertTrue(shadowOf(cache).isForegroundStopped());

		assertEquals(CacheState.DOWNLOADED, cache.getItem(key).state);
		File file = new File(cache.getLocalPath(key));
		assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertTrue("hidden from the media scanner", new File(file.getParentFile(), ".nomedia").exists());
		// The latest progress broadcast counts every byte of SONG both as done and as the total.
		Intent progress = last(DL + "PROGRESS");
		assertEquals(SONG.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
		assertEquals(SONG.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
		// Loading the map from disk, apart from the service, shows the entry was saved.
		assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isInCache(key));

		// A restart: a new process has no maps in memory and loads the saved one.
		stopAll();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		startScreen();
		pump(() -> cache.isInCache(key));
		assertEquals(file.getPath(), cache.getLocalPath(key));
	}

	@Test
	public void playWhenCachedPlaysTheDownloadedFileAndDeleteRemovesIt() throws Exception {
		startScreen();
		publish("a.mp3", "b.mp3");
		String key = url("b.mp3");
		// Play-when-downloaded on the second row; pump waits until the player has opened a source.
		menu(1, R.string.audio_context_menu_play_when_downloaded);
		pump(() -> !played.isEmpty());

		File file = new File(cache.getLocalPath(key));
		assertTrue(file.exists());
		// The player opened the local file, not the URL.
		assertEquals("played from the cache file", DataSource.toDataSource(file.getPath()), played.get(0));
		assertEquals("b.mp3", audio.getCurrentItem().title);

		menu(1, R.string.audio_context_menu_delete_download);
		// After a delete the item returns to READY with no file.
		pump(() -> !file.exists() && cache.getItem(key).state == CacheState.READY);
		assertFalse(cache.isInCache(key));
		assertFalse(cache.getItem(key).pinned);

		// A delete that finishes only after the service is gone.
		String other = url("a.mp3");
		menu(0, R.string.audio_context_menu_download);
		pump(() -> cache.isInCache(other));
		File otherFile = new File(cache.getLocalPath(other));
		// Background tasks are collected instead of run, so the delete's work stays pending until
		// after the screen and service are destroyed.
		List<Runnable> deletes = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(deletes::add);
		menu(0, R.string.audio_context_menu_delete_download);
		stopAll();
		// The held tasks run only now, then the main looper runs their completion callbacks.
		deletes.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(otherFile.exists());
	}

	@Test
	public void cancelStopsAStalledDownloadAndAnHtmlAnswerEndsInError() throws Exception {
		startScreen();
		publish("stall.mp3", "page.mp3");
		String stalled = url("stall.mp3");
		menu(0, R.string.audio_context_menu_download);
		// DOWNLOADING is reached while the server waits on resume after its first 8192 bytes.
		pump(() -> cache.getItem(stalled).state == CacheState.DOWNLOADING);
		menu(0, R.string.audio_context_menu_cancel_download);
		pump(() -> cache.getItem(stalled).state == CacheState.CANCELLED);
		// The server goes on; the worker drops what it gets.
		resume.countDown();

		String page = url("page.mp3");
		menu(1, R.string.audio_context_menu_download);
		// The HTML answer must end in ERROR, with the content type named in the error broadcast.
		pump(() -> cache.getItem(page).state == CacheState.ERROR);
		assertEquals("Unacceptable content type text/html", last(DL + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
		assertFalse(new File(cache.getLocalPath(page)).exists());
		// Neither the cancelled track's file nor a file with .part added to its path is left
		// behind.
		assertFalse(new File(cache.getLocalPath(stalled)).exists());
		assertFalse(new File(cache.getLocalPath(stalled) + ".part").exists());
	}

	@Test
	public void oldScreenCacheIsMergedAndDeletedAndAFileGoneBehindTheAppsBackIsReset() throws Exception {
		String kept = url("a.mp3");
		String gone = url("b.mp3");
		// Builds the old screen-specific map in memory: both keys pinned and DOWNLOADED, but only
		// kept gets a real file on disk.
		AudioCacheMap old = new AudioCacheMap(null);
		for (String key : new String[] { kept, gone }) {
			old.setItemFlag(key, true);
			old.setItemStatus(key, CacheState.DOWNLOADED);
		}
		File keptFile = new File(old.getLocalPath(kept));
		keptFile.getParentFile().mkdirs();
		Files.write(keptFile.toPath(), SONG);
		old.save(app, "Audio461902_cache.dat");

		startScreen();
		// The old map file disappearing from app storage shows the service has merged and deleted
		// it.
		pump(() -> !app.getFileStreamPath("Audio461902_cache.dat").exists());
		// The entry whose file is missing still appears after the merge.
		assertTrue(cache.hasItem(gone));
		publish("a.mp3", "b.mp3");
		// Once the playlist arrives, the entry with no file on disk is unpinned while the one with
		// a file stays cached.
		pump(() -> !cache.getItem(gone).pinned);
		assertTrue(cache.isInCache(kept));
		assertFalse(cache.isInCache(gone));

		// Destroying the service saves the merged map under the shared name.
		stopAll();
		// Destroying the service writes the map; waiting for the SAVED broadcast naming
		// audio_cache.dat means the file on disk holds the merge.
		pump(() -> heardSaved("audio_cache.dat"));
		AudioCacheMap saved = AudioCacheMap.load(app, "audio_cache.dat");
		assertTrue(saved.isInCache(kept));
		assertFalse(saved.getItem(gone).pinned);
	}

	/**
	 * Builds the track URL from the server's port; the same string is the cache key in every
	 * assertion.
	 */
	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** Starts the cache service and the audio player, then the screen, which binds to both. */
	private void startScreen() throws InterruptedException {
		// A fresh screen gets fresh worker instances, as after a restart.
		workers.clear();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		cache = cacheController.get();
		audio = Robolectric.buildService(AudioService.class).create().get();
		// Robolectric connects a bind only for an intent it has been given a binder for, so each
		// service's own binder is registered under the exact intent the screen binds with.
		bind(new Intent("com.dornenex.onepiece.audio.action.START", null, app, AudioService.class), audio.onBind(null));
		bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
		screen = Robolectric.buildActivity(Audio461902.class).setup();
		// Returns only once the cache service has switched to the shared map file name.
		pump(() -> "audio_cache.dat".equals(cache.currentFilename));
	}

	private void bind(Intent intent, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	private void stopAll() {
		// screen null marks everything stopped, so a test that calls this before tearDown does not
		// destroy the screen and service twice.
		if (screen != null) {
			screen.pause().stop().destroy();
			// The cache service is destroyed after the screen; its destroy writes the map that the
			// merge test waits for.
			cacheController.destroy();
			screen = null;
		}
	}

	/** Hands the screen a playlist of remote tracks as the playlist manager does. */
	private void publish(String... names) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio461902.class.getName(), "Remote");
		// Tracks are remote files at the server's URLs, titled with their names, which the play
		// test reads back as the current title.
		builder.path = "Audio461902/playlist_889097_714959_461902";
		builder.items = new ArrayList<>();
		for (String name : names) {
			AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
			item.url = url(name);
			item.title = name;
			item.type = AudioItem.AudioItemType.REMOTE_FILE;
			builder.items.add(item.build());
		}
		// The playlist is set as current and then announced with PLAYLIST_LOADED; idling delivers
		// that broadcast before publish returns.
		Audio461902_PlaylistManager.setCurrentPlaylist(builder.build());
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
				"com.dornenex.onepiece.Audio461902.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an entry of the menu that a long press on the track opens. */
	private void menu(int position, int entry) {
		// Shares AudioServiceTest's helper, which asserts the entry exists and runs the main
		// looper after the pick.
		AudioServiceTest.longPressAndPick(screen.get(), position, entry);
	}

	/** Runs the started services and the main looper until done holds. */
	private void pump(BooleanSupplier done) throws InterruptedException {
		// Deadline of 15 seconds for done to become true.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			Intent intent;
			// Drains the started intents completely; forwarding one may start others, which the
			// same loop picks up.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				forward(intent);
			}
			// The main looper then runs queued callbacks and local broadcasts before done is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep lets server and download threads progress between rounds.
			Thread.sleep(10);
		}
	}

	/** One instance per worker class, as while it runs on a device. */
	private void forward(Intent intent) {
		String name = intent.getComponent().getClassName();
		// Intents for the player go to the instance built in startScreen.
		if (name.equals(AudioService.class.getName())) {
			audio.onStartCommand(intent, 0, ++startId);
			return;
		}
		// Each worker class gets one instance, built on its first intent and reused after; intents
		// for classes not listed are dropped.
		for (Class<? extends Service> type : Arrays.<Class<? extends Service>>asList(FileDownloader.class,
				AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class)) {
			if (type.getName().equals(name)) {
				Service service = workers.get(name);
				if (service == null) {
					service = Robolectric.buildService(type).create().get();
					workers.put(name, service);
				}
				service.onStartCommand(intent, 0, ++startId);
			}
		}
	}

	/**
	 * Only the latest SAVED broadcast counts, so an earlier save of another file name does not
	 * satisfy a wait.
	 */
	private boolean heardSaved(String filename) {
		Intent saved = last(SAVED);
		return saved != null && filename.equals(saved.getStringExtra(X + "FILENAME"));
	}

	/**
	 * Returns the latest recorded intent with the action, or null if none came.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : heard) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}
}
