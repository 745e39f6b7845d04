/*
 * Drives AudioCacheService, its helper services and the Radio61384 activity under Robolectric,
 * checking the results through recorded broadcasts, started services and cache state. Started
 * services are queued by the shadow application and run explicitly with host.runStartedServices(),
 * so each test controls when a save, load or download happens. Work that runs on real threads is
 * waited for by polling: sleep 10 ms, then idle the main looper. Helpers plant files, cache
 * entries and HTTP content in a JUnit TemporaryFolder.
 */
package com.mivorio.dev137436.app343892;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivorio.dev137436.app343892.CacheItem.CacheItemType;
import com.mivorio.dev137436.stubs.StationServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * AudioCacheService with FileDownloader, AudioCacheLoader / AudioCacheSaver and DeleteFileTask,
 * and Radio61384's part: binding, the sync pass and the download row. Files come from the
 * stand-in StationServer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String P = "com.mivorio.dev137436.app343892.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reassigned in the sync test so the second activity start gets new service instances.
	 */
	private Host host = new Host();
	private StationServer server;
	private byte[] song;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Seeding Random with 7 gives the same 40000 bytes on every run. Callers that pass port 0 read
	 * the actual port back through server.getPort().
	 */
	private String serve(int port, String name) throws Exception {
		song = new byte[40000];
		new Random(7).nextBytes(song);
		Files.write(new File(tmp.getRoot(), name).toPath(), song);
		server = new StationServer(port, tmp.getRoot());
		server.start();
		return "http://127.0.0.1:" + server.getPort() + "/files/" + name;
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	/**
	 * Lists all broadcasts the shadow application recorded for one action, in the order they were
	 * sent.
	 */
	private List<Intent> sent(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				found.add(i);
			}
		}
		return found;
	}

	/**
	 * Gives the STATUS_CHANGE values for one file key, in the order they were sent.
	 */
	private List<String> statuses(String key) {
		List<String> found = new ArrayList<String>();
		for (Intent i : sent(P + "AudioCache.broadcast.STATUS_CHANGE")) {
			if (key.equals(i.getStringExtra(P + "extra.FILE"))) {
				found.add(i.getStringExtra(P + "extra.STATUS"));
			}
		}
		return found;
	}

	/** Idles the main thread until action was broadcast: AsyncTasks finish on real threads. */
	private Intent await(String action) throws InterruptedException {
		// Makes up to 500 rounds of 10 ms, about 5 s in all. If the action never arrives, get(0)
		// throws and the test fails.
		for (int i = 0; i < 500 && sent(action).isEmpty(); i++) {
			Thread.sleep(10);
			Host.idle();
		}
		return sent(action).get(0);
	}

	/**
	 * Writes a three-byte file and marks key as cached at that path with type DOWNLOADED, the
	 * state a finished download leaves.
	 */
	private String cached(String key, File file) throws Exception {
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		cache().putString(key, file.getPath());
		cache().putBoolean(key, true);
		cache().putWithType(key, CacheItemType.DOWNLOADED);
		return key;
	}

	/** A cache file holding key; with a cachedPath, key is cached there. */
	private static void write(File file, String key, CacheItemType type, String cachedPath) throws Exception {
		// Builds the map apart from any service and writes it in the format AudioCacheMap.read
		// reads, so a loader later finds exactly this content.
		AudioCacheMap map = new AudioCacheMap();
		map.putWithType(key, type);
		if (cachedPath != null) {
			map.putString(key, cachedPath);
			map.putBoolean(key, true);
		}
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		map.write(out);
		out.close();
	}

	/**
	 * Both services are made bindable before the activity is built, so the binds made during setup
	 * connect.
	 */
	private ActivityController<Radio61384> startRadio() {
		host.bindable(new Intent(P + "audio.action.START", null, host.app, AudioService.class), AudioService.class);
		host.bindable(new Intent(P + "AudioCache.action.START", null, host.app, AudioCacheService.class), AudioCacheService.class);
		return Robolectric.buildActivity(Radio61384.class).setup();
	}

	@Test
	public void radioSavesTheHeldCacheThenLoadsItsOwnAndUnbindsOnStop() {
		// A different held file name means the activity must save that cache before it loads its
		// own.
		cache().loadedFileName = "other.dat";
		ActivityController<Radio61384> radio = startRadio();
		List<String> started = new ArrayList<String>();
		for (Intent i : shadowOf(host.app).getAllStartedServices()) {
			started.add(i.getComponent().getShortClassName());
		}
		// The save is started and the load is not, so the load must wait for the save.
		assertTrue(started.toString(), started.contains(".AudioCacheSaver"));
		assertFalse(started.contains(".AudioCacheLoader"));
		host.runStartedServices();

		assertTrue(host.app.getFileStreamPath("other.dat").exists());
		// Radio61384_cache.dat is the name the activity loads after the save.
		assertEquals("Radio61384_cache.dat", cache().loadedFileName);
		assertEquals(1, sent(P + "AudioCache.broadcast.SAVED").size());
		assertEquals(1, sent(P + "AudioCache.broadcast.LOADED").size());
		radio.stop();
		// After stop the activity holds no bound service connections.
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void syncPassClearsCachedFlagOfGoneFileOnceTheCacheLoads() throws Exception {
		String uri = host.app.getResources().getStringArray(R.array.Radio61384_track_files)[1];
		ActivityController<Radio61384> first = startRadio();
		host.runStartedServices();
		first.stop();
		// Plants a cache file saying the track is cached at a path that does not exist.
		write(host.app.getFileStreamPath("Radio61384_cache.dat"), uri, CacheItemType.DOWNLOADED,
				new File(tmp.getRoot(), "gone.mp3").getPath());

		// The next start: the saved playlist loads before the new cache service has its file.
		host = new Host();
		startRadio();
		host.runStartedServices();
		// Polls for up to about 5 s until the key is present and its cached flag has been cleared.
		for (int i = 0; i < 500 && (!cache().contains(uri) || cache().getItem(uri).isCached); i++) {
			Thread.sleep(10);
			Host.idle();
		}
		assertTrue(cache().contains(uri));
		assertFalse(cache().getItem(uri).isCached);
	}

	@Test
	public void downloadAndPlayRowFetchesTheFileAndPlaysTheRow() throws Exception {
		Host.mediaPlaysFor(60000);
		String uri = host.app.getResources().getStringArray(R.array.Radio61384_track_files)[1];
		// Port 18343 and the file name come from the track's URL, so the served URL must equal the
		// resource entry.
		assertEquals(uri, serve(18343, uri.substring(uri.lastIndexOf('/') + 1)));
		Radio61384 radio = startRadio().get();
		host.runStartedServices();
		RoboMenuItem row = new RoboMenuItem(1);
		row.setGroupId(11);
		radio.onContextItemSelected(row);
		host.runStartedServices();

		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		List<Intent> progress = sent(P + "FileDownloader.broadcast.PROGRESS");
		// Several progress broadcasts are expected, and the last one reports all 40000 bytes.
		assertTrue(progress.size() > 1);
		assertEquals(song.length, progress.get(progress.size() - 1).getLongExtra(P + "extra.PROGRESS_BYTES", -1));
		Intent done = sent(P + "AudioCache.broadcast.DOWNLOADED").get(0);
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
		// The downloaded file must be byte for byte the served content.
		assertArrayEquals(song, Files.readAllBytes(new File(done.getStringExtra(P + "extra.TO_PATH")).toPath()));
		assertTrue(cache().getItem(uri).isCached);
		assertEquals(uri, host.service(AudioService.class).getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
	}

	@Test
	public void downloadIntentOfCachedFileAnswersAlreadyInCacheWithoutNetwork() throws Exception {
		// The URL is never fetched: no service may start, and the answer comes from the cached
		// entry.
		String uri = cached("http://127.0.0.1:9/files/a.mp3", tmp.newFile("a.mp3"));
		cache().onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri), 0, 1);

		assertNull(shadowOf(host.app).getNextStartedService());
		assertEquals(1, sent(P + "AudioCache.broadcast.ALREADY_IN_CACHE").size());
		// Answering from the cache sets the item's type to READY.
		assertEquals(CacheItemType.READY, cache().getType(uri));
	}

	@Test
	public void cancelStopsRunningDownloadAndDropsPartialFile() throws Exception {
		serve(0, "x.mp3");
		String uri = "http://127.0.0.1:" + server.getPort() + "/stream";
		cache().download(uri, false, false);
		final Intent fetch = shadowOf(host.app).getNextStartedService();
		final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, fetch).create().get();
		// onHandleIntent blocks until the download ends, so it runs on its own thread while the
		// test sends the cancel.
		Thread worker = new Thread() {
			@Override
			public void run() {
				downloader.onHandleIntent(fetch);
			}
		};
		worker.start();
		File partial = new File(cache().getString(uri));
		// Waits up to about 5 s for bytes in the partial file, so the cancel arrives while the
		// download is running.
		for (int i = 0; i < 500 && partial.length() == 0; i++) {
			Thread.sleep(10);
		}
		downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", uri), 0, 2);
		// Waits at most 10 s; the isAlive assertion below catches a worker that did not stop.
		worker.join(10000);
		downloader.onDestroy();
		Host.idle();

		assertFalse(worker.isAlive());
		assertFalse(partial.exists());
		assertEquals(CacheItemType.CANCELLED, cache().getType(uri));
		assertTrue(sent(P + "FileDownloader.broadcast.DOWNLOADED").isEmpty());
	}

	@Test
	public void cancelNamingAnotherDownloadReachesTheWorkerAsNoDownload() {
		// This cancel names a URL with no running download; the check is that no ERROR broadcast
		// follows.
		Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", "http://127.0.0.1:9/files/g.mp3");
		Robolectric.buildIntentService(FileDownloader.class, cancel).create().handleIntent();
		Host.idle();

		assertTrue(sent(P + "FileDownloader.broadcast.ERROR").isEmpty());
	}

	@Test
	public void cancelWinsOverAFinishedFile() throws Exception {
		String uri = serve(0, "b.mp3");
		cache().download(uri, false, false);
		IntentServiceController<FileDownloader> downloader =
				Robolectric.buildIntentService(FileDownloader.class, shadowOf(host.app).getNextStartedService());
		// Destroying before handleIntent makes the cancel come first. The file is still written,
		// but the type ends as CANCELLED and no DOWNLOADED is sent.
		downloader.create().destroy().handleIntent();
		Host.idle();

		assertTrue(new File(cache().getString(uri)).exists());
		assertEquals(CacheItemType.CANCELLED, cache().getType(uri));
		assertTrue(sent(P + "AudioCache.broadcast.DOWNLOADED").isEmpty());
	}

	@Test
	public void htmlAnswerIsRefusedAndNoFileKept() throws Exception {
		serve(0, "c.mp3");
		String uri = "http://127.0.0.1:" + server.getPort() + "/page.html";
		cache().download(uri, false, false);
		host.runStartedServices();

		assertEquals(CacheItemType.ERROR, cache().getType(uri));
		// The refusal message is carried in the FILE extra of the ERROR broadcast.
		assertEquals("Unacceptable content-type.", sent(P + "AudioCache.broadcast.ERROR").get(0).getStringExtra(P + "extra.FILE"));
		assertFalse(new File(cache().getString(uri)).exists());
	}

	@Test
	public void missingServerIsAnErrorWithItsMessage() throws Exception {
		// Binding port 0 yields a free port, and closing the socket leaves nothing listening on
		// it.
		ServerSocket socket = new ServerSocket(0);
		String uri = "http://127.0.0.1:" + socket.getLocalPort() + "/files/d.mp3";
		socket.close();
		cache().download(uri, false, false);
		host.runStartedServices();

		assertEquals(CacheItemType.ERROR, cache().getType(uri));
		String message = sent(P + "AudioCache.broadcast.ERROR").get(0).getStringExtra(P + "extra.FILE");
		assertTrue(message, message.length() > 0);
	}

	@Test
	public void deleteRemovesCachedCopy() throws Exception {
		String uri = cached("http://127.0.0.1:9/files/e.mp3", tmp.newFile("e.mp3"));
		File file = new File(cache().getString(uri));
		// deleteItem returns at once, so the test waits for the DELETED broadcast before checking
		// the file.
		assertTrue(cache().deleteItem(uri));
		await(P + "AudioCache.broadcast.DELETED");

		assertFalse(file.exists());
		assertEquals(CacheItemType.READY, cache().getType(uri));
		assertFalse(cache().getItem(uri).isCached);
	}

	@Test
	public void undeletableFileAnswersUnableToDelete() throws Exception {
		// The cached path points at a folder that holds a file, so deleting that path fails.
		File dir = tmp.newFolder("f.mp3");
		String uri = cached("http://127.0.0.1:9/files/f.mp3", new File(dir, "inside"));
		cache().putString(uri, dir.getPath());
		cache().deleteItem(uri);
		Intent error = await(P + "AudioCache.broadcast.ERROR");

		assertEquals(host.app.getString(R.string.unable_to_delete_file, dir.getPath()), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		// After a failed delete the item still counts as cached.
		assertTrue(cache().getItem(uri).isCached);
	}

	@Test
	public void saveAndLoadRoundTripTheWholeMap() {
		cache().putIntWithType("item-3", 4200, CacheItemType.PAUSED);
		cache().putString("http://h/g.mp3", "/x/g.mp3");
		cache().putBoolean("http://h/g.mp3", true);
		cache().onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "rt.dat"), 0, 1);
		host.runStartedServices();
		// A second service instance loads rt.dat, so everything it holds must have come from the
		// file.
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "rt.dat"), 0, 1);
		host.runStartedServices();

		assertEquals(1, sent(P + "AudioCache.broadcast.SAVED").size());
		assertEquals("rt.dat", other.loadedFileName);
		assertEquals(CacheItemType.PAUSED, other.getType("item-3"));
		assertEquals(4200, other.getItem("item-3").value);
		assertEquals("/x/g.mp3", other.getString("http://h/g.mp3"));
		assertTrue(other.getItem("http://h/g.mp3").isCached);
	}

	@Test
	public void lateLoaderAnswerIsIgnored() throws Exception {
		// Both files hold key "k" with different types. The answers are delivered in reverse
		// order, and the last requested file, b.dat, must win.
		write(host.app.getFileStreamPath("a.dat"), "k", CacheItemType.READY, null);
		write(host.app.getFileStreamPath("b.dat"), "k", CacheItemType.DOWNLOADED, null);
		cache().loadCache("a.dat");
		cache().loadCache("b.dat");
		Intent first = shadowOf(host.app).getNextStartedService();
		Intent second = shadowOf(host.app).getNextStartedService();
		Robolectric.buildIntentService(AudioCacheLoader.class, second).create().handleIntent();
		Host.idle();
		Robolectric.buildIntentService(AudioCacheLoader.class, first).create().handleIntent();
		Host.idle();

		assertEquals("b.dat", cache().loadedFileName);
		assertEquals(CacheItemType.DOWNLOADED, cache().getType("k"));
	}

	@Test
	public void destroySavesTheLoadedCache() throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		// With a loaded file name set, destroy writes the map back to that file.
		controller.get().loadedFileName = "d.dat";
		controller.get().putWithType("k", CacheItemType.STOPPED);
		controller.destroy();
		host.runStartedServices();

		// Reads the file directly with AudioCacheMap.read to check what destroy wrote.
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(host.app.getFileStreamPath("d.dat"))));
		AudioCacheMap saved = AudioCacheMap.read(in);
		in.close();
		assertEquals(CacheItemType.STOPPED, saved.getType("k"));
	}
}
