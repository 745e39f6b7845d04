/*
 * Robolectric tests for the playlist model. The first test builds a Playlist from a packaged asset
 * and takes its shuffle order from shared preferences, as the station activity does. The second
 * advances through tracks under the repeat modes, and the third round-trips an AudioItem through a
 * Parcel. Each test builds its own objects; the only outside state is the application whose
 * preferences the first test writes.
 */
package com.mivorio.dev137436.app343892;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** What Radio61384.onCreate does when the playlist is not expandable. */
	@Test
	public void notExpandablePathBuildsFromAssetWithStoredShuffleOrder() throws Exception {
		// The preference is committed before applyPreferences reads it, and the file name and key
		// must match what the activity uses, or the SHUFFLE order asserted below would not be
		// found.
		app.getSharedPreferences("com.mivorio.dev137436.app343892.AudioActivity", Context.MODE_PRIVATE)
				.edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.assetPath = "Radio61384/radio_playlist_343892_137436_61384";
		Playlist playlist = expander.applyPreferences(app).build();

		assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist.playbackOrder);
		assertEquals("Radio 61384", playlist.title);
		assertEquals(3, playlist.size());
		assertEquals(AudioItem.StreamType.LIVE, playlist.getItem(0).streamType);
		assertEquals("Morning Show", playlist.getItem(1).title);
		AudioItem chime = playlist.getItem(2);
		assertTrue(chime.isAsset());
		// Opening the asset under audioFolder proves that an asset item's relative uri resolves
		// inside the packaged assets; open throws and fails the test if it does not.
		app.getAssets().open(playlist.audioFolder + "/" + chime.uri).close();
		assertTrue(playlist.isCurrentIndex(0));
	}

	@Test
	public void nextFollowsRepeatMode() {
		Playlist playlist = new Playlist.PlaylistExpander("id", "title")
				.addTracks(new String[] { "a", "b" }, null, null, null).build();
		// With the last of two tracks current, an automatic advance under the default repeat mode
		// reports false. Under ONE_TRACK an automatic advance stays on track 1, while a manual
		// advance wraps to track 0.
		playlist.setCurrentIndex(1);
		assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void audioItemSurvivesParcel() {
		AudioItem item = new AudioItem("Morning Show", "Yesterday", "http://127.0.0.1:18343/files/morning_show.mp3",
				AudioItem.StreamType.REMOTE);
		item.artist = "Radio 61384";
		item.year = "2024";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Writing leaves the position at the end of the data, so it is rewound before the item is
		// read back.
		parcel.setDataPosition(0);
		AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		// Equality of the restored copy shows that the fields set here, artist and year included,
		// survive the parcel.
		assertEquals(item, back);
		assertTrue(back.isDownloadable());
	}
}
