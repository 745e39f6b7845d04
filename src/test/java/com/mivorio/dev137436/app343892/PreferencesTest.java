/*
 * An end-to-end Robolectric test of the preferences screen. It opens the screen from the station
 * activity's toolbar menu, checks the play-mode list and its summary, changes the value as the
 * list's dialog would, and closes the screen with the Up button. Both service intents are made
 * bindable first so the station activity can be set up. The new value is then read through the
 * station activity, not the screen, showing the choice is stored where any context can read it.
 */
package com.mivorio.dev137436.app343892;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PodcastPreferences opened from Radio61384's options menu. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void playModeListFollowsTheChoiceAndUpCloses() {
		Host host = new Host();
		host.bindable(new Intent("com.mivorio.dev137436.app343892.audio.action.START", null, host.app, AudioService.class), AudioService.class);
		host.bindable(new Intent("com.mivorio.dev137436.app343892.AudioCache.action.START", null, host.app, AudioCacheService.class), AudioCacheService.class);
		// setup drives the activity through create, start and resume, so the toolbar menu is
		// already inflated when it is queried.
		Radio61384 radio = Robolectric.buildActivity(Radio61384.class).setup().get();
		assertNotNull(((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.preferences));
		shadowOf(radio).clickMenuItem(R.id.preferences);
		// Clicking the menu item only records the started intent, so the preferences screen is
		// then built from that intent by hand.
		Intent opened = shadowOf(radio).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());

		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, opened).setup().get();
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		assertEquals(screen.getString(R.string.options_menu_preferences), toolbar.getTitle());
		assertNotNull(toolbar.getNavigationIcon());
		// The preference fragment is found by its container id, and the play-mode list by its key.
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals(2, playMode.getEntries().length);
		// Before any choice the summary shows the stream entry, and getPlayMode reports STREAM to
		// match.
		assertEquals(screen.getString(R.string.preferences_play_mode_stream), playMode.getSummary().toString());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(screen));

		// What the list's dialog does when the user picks the second entry.
		playMode.setValue(playMode.getEntryValues()[1].toString());
		assertEquals(screen.getString(R.string.preferences_play_mode_download), playMode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(radio));

		// android.R.id.home is the id the toolbar's Up arrow sends, and the screen is expected to
		// finish on it.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}
}
