/*
 * Tests run Radio61384_PlaylistManager one intent at a time through Robolectric's IntentService
 * controller and check the stored status, the current playlist and the broadcasts it sends. Every
 * request names the same playlist file, so a copy written by saveCopy or by SAVE is what LOAD
 * reads. The current playlist is static state on the manager and is cleared before each test,
 * while broadcasts pile up in the shadow application across runs within a test, which is why
 * answers lists every reply so far.
 */
package com.mivorio.dev137436.app343892;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Begins every action and broadcast name; answers strips PREFIX plus broadcast. to leave names
	 * such as PLAYLIST_SAVED.
	 */
	private static final String PREFIX = "com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev137436.app343892.PlaylistManager.extra.";
	private static final String FILE = "Radio61384_playlist.json";
	/**
	 * Sets copy ages: 23 and 25 hours sit on either side of the 24-hour limit the LOAD test
	 * checks.
	 */
	private static final long HOUR = 3600000L;

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void noCurrentPlaylist() {
		Radio61384_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Each request carries the file name extra, so all of them use FILE.
	 */
	private Intent intent(String action) {
		return new Intent(PREFIX + "action." + action, null, app, Radio61384_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE);
	}

	/** The EXPAND request Radio61384.expandPlaylist makes, with its asset-built placeholder. */
	private Intent expandIntent() {
		// A placeholder built from the asset path becomes the current playlist before expanding;
		// the four array ids give files, titles, descriptions and track types, and
		// SAVE_AFTER_EXPANDING makes one request both expand and save.
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
		placeholder.assetPath = "Radio61384/radio_playlist_343892_137436_61384";
		Radio61384_PlaylistManager.setCurrentPlaylist(placeholder.build());
		return intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio61384_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio61384_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio61384_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio61384_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * create then handleIntent runs onHandleIntent once on this thread, so results are in place
	 * when run returns.
	 */
	private void run(Intent intent) {
		Robolectric.buildIntentService(Radio61384_PlaylistManager.class, intent).create().handleIntent();
	}

	/** The manager's broadcasts so far, as "ACTION STATUS". */
	private List<String> answers() {
		List<String> answers = new ArrayList<String>();
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			if (broadcast.getAction().startsWith(PREFIX)) {
				// STATUS is optional; a broadcast without it is listed by name alone, such as
				// PLAYLIST_EXPANDED.
				String status = broadcast.getStringExtra(EXTRA + "STATUS");
				answers.add(broadcast.getAction().substring((PREFIX + "broadcast.").length())
						+ (status != null ? " " + status : ""));
			}
		}
		return answers;
	}

	private PlaylistStatus stored() {
		return Radio61384_PlaylistManager.getStoredStatus(app);
	}

	private Playlist assetPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.assetPath = "Radio61384/radio_playlist_343892_137436_61384";
		return expander.build();
	}

	/**
	 * Writes playlist in the manager's file format with its timestamp moved back by ageMillis, so
	 * staleness is tested without waiting.
	 */
	private void saveCopy(Playlist playlist, long ageMillis) throws IOException {
		Playlist.PlaylistFile file = new Playlist.PlaylistFile(playlist);
		file.timestamp = System.currentTimeMillis() - ageMillis;
		DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE));
		file.write(out);
		out.close();
	}

	@Test
	public void loadWithoutSavedCopyAnswersNotFound() {
		run(intent("LOAD"));
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", answers().toString());
		assertFalse(Radio61384_PlaylistManager.isLoading(app));
	}

	@Test
	public void expandBuildsStationsFromArraysAndSavesThem() throws IOException {
		// Item 2 has an empty title and items 0 and 3 are LIVE and ASSET streams; opening item 3
		// under audioFolder shows the asset exists, and reading FILE back gives a matching
		// playlist.
		run(expandIntent());
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", answers().toString());
		assertEquals(PlaylistStatus.SAVED, stored());
		Playlist expanded = Radio61384_PlaylistManager.getCurrentPlaylist();
		assertEquals("radio_61384", expanded.id);
		assertEquals("Radio61384/audio", expanded.audioFolder);
		String[] files = app.getResources().getStringArray(R.array.Radio61384_track_files);
		assertEquals(files.length, expanded.size());
		assertEquals(AudioItem.StreamType.LIVE, expanded.getItem(0).streamType);
		assertEquals("", expanded.getItem(2).title);
		assertEquals(AudioItem.StreamType.ASSET, expanded.getItem(3).streamType);
		app.getAssets().open(expanded.audioFolder + "/" + expanded.getItem(3).uri).close();

		Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
		saved.read(app, FILE);
		Playlist loaded = new Playlist(saved, app);
		assertTrue(loaded.matches(expanded));
		assertEquals(expanded.items, loaded.items);
		assertEquals(expanded.audioFolder, loaded.audioFolder);
	}

	@Test
	public void loadTakesSavedCopyUpTo24HoursOld() throws IOException {
		// A 23-hour copy loads as FRESH; the 25-hour copy is refused as STALE, listed after the
		// first run's PLAYLIST_LOADED.
		Playlist playlist = assetPlaylist();
		saveCopy(playlist, 23 * HOUR);
		run(intent("LOAD"));
		assertEquals(PlaylistStatus.FRESH, stored());
		assertEquals(playlist.items, Radio61384_PlaylistManager.getCurrentPlaylist().items);

		saveCopy(playlist, 25 * HOUR);
		run(intent("LOAD"));
		assertEquals("[PLAYLIST_LOADED, PLAYLIST_NOT_LOADED STALE]", answers().toString());
	}

	@Test
	public void brokenSavedCopyIsErrorLoading() throws IOException {
		FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		// The file ends inside the playlist array, so reading fails and LOAD answers
		// ERROR_LOADING.
		out.write("{\"timestamp\": 1, \"playlist\": [".getBytes("UTF-8"));
		out.close();
		run(intent("LOAD"));
		assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", answers().toString());
	}

	@Test
	public void saveWritesCurrentPlaylistAndFailsWithoutOne() throws IOException {
		// With no current playlist SAVE fails; once one is set it writes FILE, and the answers
		// hold both replies in order.
		run(intent("SAVE"));
		assertEquals(PlaylistStatus.ERROR_SAVING, stored());

		Playlist playlist = assetPlaylist();
		Radio61384_PlaylistManager.setCurrentPlaylist(playlist);
		run(intent("SAVE"));
		assertEquals("[ERROR ERROR_SAVING, PLAYLIST_SAVED]", answers().toString());
		Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
		saved.read(app, FILE);
		assertEquals(playlist.items, new Playlist(saved, app).items);
	}

	@Test
	public void cancelWinsOverLoadAndExpandResults() throws IOException {
		saveCopy(assetPlaylist(), HOUR);
		Radio61384_PlaylistManager manager = Robolectric
				.buildIntentService(Radio61384_PlaylistManager.class, intent("LOAD"))
				.create().get();
		// CANCEL given through onStartCommand affects the requests handled after it: a LOAD with a
		// one-hour-old copy and an EXPAND both end cancelled.
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		manager.onHandleIntent(intent("LOAD"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, stored());
		manager.onHandleIntent(expandIntent());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, stored());
		assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", answers().toString());
	}

	/** A screen tall enough for every row. */
	@Test
	@Config(qualifiers = "w360dp-h1280dp")
	public void firstStartShowsOneRowPerStation() {
		// On first start the activity's first started service is LOAD; running it alone gives
		// NOT_FOUND, and the refresh item shows a progress bar until runStartedServices handles
		// the remaining requests, which expand and save.
		Host host = new Host();
		host.bindable(new Intent("com.mivorio.dev137436.app343892.audio.action.START", null, app, AudioService.class), AudioService.class);
		host.bindable(new Intent("com.mivorio.dev137436.app343892.AudioCache.action.START", null, app, AudioCacheService.class), AudioCacheService.class);
		Radio61384 radio = Robolectric.buildActivity(Radio61384.class).setup().get();
		Intent load = shadowOf(app).getNextStartedService();
		assertEquals(PREFIX + "action.LOAD", load.getAction());
		run(load);
		Host.idle();
		MenuItem refresh = ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.runStartedServices();
		assertNull(refresh.getActionView());

		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", answers().toString());
		RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
		String[] titles = app.getResources().getStringArray(R.array.Radio61384_track_titles);
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			View row = list.getChildAt(i);
			// An empty title shows as the track_n string with the 1-based row number, and only row
			// 0 carries the marker.
			String title = titles[i].isEmpty() ? app.getString(R.string.track_n, i + 1) : titles[i];
			assertEquals(title, ((TextView) row.findViewById(R.id.title)).getText().toString());
			assertEquals(i == 0, row.findViewById(R.id.play_marker).getVisibility() == View.VISIBLE);
		}
	}
}
