/*
 * Robolectric tests of the track-info dialog opened from the station activity's list. A row is
 * long-pressed and the entry in menu group 6 is chosen; a progress dialog shows while a background
 * task gathers details, and then the result dialog's sections are checked. AsyncTask work goes to
 * a paused executor, so each test decides when the background work runs with runAll and then idles
 * the main looper to deliver the results. Live rows query a local StationServer, while file rows
 * read tags preset in the metadata retriever's shadow. The server, the executor and the
 * data-source transform are reset after each test.
 */
package com.mivorio.dev137436.app343892;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev137436.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/** Track info (context menu group 6) for each kind of track of the shipped station list. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	// Rows of the Radio61384_track_* arrays: the live stream, a remote file, the asset file.
	private static final int LIVE = 0;
	/**
	 * Row indexes into the track arrays, also used as adapter positions in the list.
	 */
	private static final int REMOTE = 1;
	private static final int ASSET = 3;
	/**
	 * Sections join lines with the platform line separator, so expected texts are built with it.
	 */
	private static final String NL = System.getProperty("line.separator");

	private final Host host = new Host();
	/**
	 * Holds queued AsyncTask work until a test calls runAll, so the progress dialog can be seen
	 * before any result.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private StationServer server;
	private ActivityController<Radio61384> controller;

	@Before
	public void setUp() {
		// This runs before any activity is built, so its tasks go to the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		// shutdownNow drops work a test left queued, and DataSource.reset clears the
		// file-descriptor transform set by the asset test.
		background.shutdownNow();
		DataSource.reset();
	}

	private Radio61384 screen() {
		host.bindable(new Intent("com.mivorio.dev137436.app343892.audio.action.START", null, host.app, AudioService.class), AudioService.class);
		host.bindable(new Intent("com.mivorio.dev137436.app343892.AudioCache.action.START", null, host.app, AudioCacheService.class), AudioCacheService.class);
		// The controller is kept so that a test can recreate the activity.
		controller = Robolectric.buildActivity(Radio61384.class).setup();
		host.runStartedServices();
		return controller.get();
	}

	/** Long-presses the row and chooses track info; the progress dialog shows while the task runs. */
	private void chooseTrackInfo(Radio61384 radio, int row) {
		RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
		// Scrolling and idling lay the row out so its view holder exists;
		// findViewHolderForAdapterPosition gives null for a row that is not laid out.
		list.scrollToPosition(row);
		Host.idle();
		ContextMenuBuilder menu = new ContextMenuBuilder(radio);
		// createContextMenu on the row's view fills the menu as a long press does.
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		MenuItem trackInfo = null;
		// trackInfo stays null if no entry of group 6 is present.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				trackInfo = menu.getItem(i);
			}
		}
		radio.onContextItemSelected(trackInfo);
		Host.idle();
		// The message names dialog id 3, the id the rotation test recreates with onCreateDialog.
		assertTrue("progress dialog 3", ShadowDialog.getLatestDialog().isShowing());
	}

	private Dialog trackInfo(Radio61384 radio, int row) {
		chooseTrackInfo(radio, row);
		// Runs the background task, then idles so its result reaches the main thread and the info
		// dialog follows the progress one.
		background.runAll();
		Host.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** The section's text, or null when the section is hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden sections read as null, so tests can assert that a section is absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void liveStreamShowsTheStationStatistics() throws Exception {
		// The server listens on the fixed port the live row uses and serves files from
		// stubs/server/files.
		server = new StationServer(18343, new File("stubs/server/files"));
		server.start();
		// The commas in this title test how the statistics reply is split.
		server.setSongTitle("Artist, Song, Live");
		// This open connection is the one listener reported in the current and peak counts below.
		InputStream listener = new URL("http://127.0.0.1:18343/stream").openStream();
		try {
			Radio61384 radio = screen();
			Dialog dialog = trackInfo(radio, LIVE);

			// The song title keeps its commas: only the first six fields are split off.
			assertEquals("Radio 61384 Live" + NL + NL + "Artist, Song, Live", text(dialog, R.id.title_text));
			assertEquals(radio.getString(R.string.metadata_status_online) + NL
					+ radio.getString(R.string.metadata_current_listeners, 1, 1) + NL
					+ radio.getString(R.string.metadata_peak_listeners, 1) + NL
					+ radio.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS) + NL
					+ radio.getString(R.string.metadata_bitrate, StationServer.BITRATE), text(dialog, R.id.shoutcast_text));
			assertNull(text(dialog, R.id.artist_text));
			assertEquals("The station's live stream", text(dialog, R.id.description_text));
		} finally {
			listener.close();
		}
	}

	@Test
	public void stationWithoutStatisticsShowsTheTitleAlone() {
		// Nothing listens on the station's port.
		Dialog dialog = trackInfo(screen(), LIVE);

		assertEquals("Radio 61384 Live", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals("The station's live stream", text(dialog, R.id.description_text));
	}

	@Test
	public void assetFileShowsItsTags() throws Exception {
		Radio61384 radio = screen();
		// Opening the asset gives its start offset inside the package, which names the data source
		// the retriever will see.
		AssetFileDescriptor asset = radio.getAssets().openFd("Radio61384/audio/station_chime.wav");
		// The retriever gets a new descriptor of the asset: it is known by its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String source = "asset@" + asset.getStartOffset();
		// Metadata is keyed by that source string; no artist tag is set, only album artist.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Station Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Jingles");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		Dialog dialog = trackInfo(radio, ASSET);

		assertEquals("Station Chime" + NL + NL + "Chime", text(dialog, R.id.title_text));
		assertEquals("no artist tag: the album artist", "Station Band", text(dialog, R.id.artist_text));
		assertEquals("Jingles", text(dialog, R.id.album_text));
		assertEquals("2024", text(dialog, R.id.year_text));
		assertNull("a file has no station section", text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void turningTheScreenWhileAnAssetIsReadStillShowsItsInfo() {
		chooseTrackInfo(screen(), ASSET);
		// recreate destroys and rebuilds the activity while the task is still queued, as turning
		// the screen does.
		controller.recreate();
		// Android restores the shown dialog before the manager hands the station list back;
		// Robolectric's activity keeps no managed dialogs, so the test does that step.
		Radio61384 turned = controller.get();
		turned.onPrepareDialog(3, turned.onCreateDialog(3));
		// Started services and the queued task run only after the dialog is restored, so the
		// result arrives at the new activity.
		host.runStartedServices();
		background.runAll();
		Host.idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Station Chime", text(dialog, R.id.title_text));
	}

	@Test
	public void remoteFileShowsItsTags() {
		Radio61384 radio = screen();
		// The remote row's uri comes from the string array, so the preset tags are keyed by the
		// exact source the retriever is given.
		String uri = radio.getResources().getStringArray(R.array.Radio61384_track_files)[REMOTE];
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");

		Dialog dialog = trackInfo(radio, REMOTE);

		assertEquals("Morning Show" + NL + NL + "Sunrise", text(dialog, R.id.title_text));
		assertEquals("The Hosts", text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.album_text));
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void cancellingTheProgressDialogDropsTheResult() {
		Radio61384 radio = screen();
		chooseTrackInfo(radio, REMOTE);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog is cancelled before the task runs, and no new dialog appears
		// afterwards, so the latest dialog is still the cancelled one.
		progress.cancel();
		background.runAll();
		Host.idle();

		assertFalse(progress.isShowing());
		assertTrue("no track info dialog", ShadowDialog.getLatestDialog() == progress);
	}
}
