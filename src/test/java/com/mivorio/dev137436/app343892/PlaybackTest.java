/*
 * Tests drive AudioService and SoundboardService directly through onStartCommand, and Radio61384
 * through its views and menus with the services bound and run by Host, checking playback state,
 * the notification, audio focus handling and the screen's controls. The main looper is advanced in
 * simulated time, so the media player's fixed durations end tracks and screen timers tick. Host is
 * created per test instance, so each test starts with no running services; the screen tests call
 * launch first because it binds the services and stores controller.
 */
package com.mivorio.dev137436.app343892;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * EXTRA and SOUNDBOARD are prefixes; names such as TRACK_INDEX and PLAY are appended to form
	 * the extras and actions sent.
	 */
	private static final String EXTRA = "com.mivorio.dev137436.app343892.extra.";
	private static final String SOUNDBOARD = "com.mivorio.dev137436.app343892.soundboard.action.";
	private static final String FILES = "http://127.0.0.1:18343/files/";

	private final Host host = new Host();
	private ActivityController<Radio61384> controller;

	/**
	 * Advances the main looper clock by millis and runs whatever falls due, which is how tracks
	 * end and timers fire in these tests.
	 */
	private static void later(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A playlist of remote files titled "Track 1", "Track 2", ... */
	private static Playlist playlist(String id, String... files) {
		// Titles are 1-based: two files give Track 1 and Track 2, which the getNowPlayingText
		// assertions rely on.
		String[] titles = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "Track " + (i + 1);
		}
		return new Playlist.PlaylistExpander(id, id).addTracks(files, titles, null, null).build();
	}

	/**
	 * Delivers one command to the given service as a start would, then idles so its posts and
	 * broadcasts complete; callers pass -1 for actions they do not tie to a track.
	 */
	private static void send(AudioService service, String action, int trackIndex) {
		service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
		Host.idle();
	}

	/**
	 * Reads notification id 1 from the shadow notification manager; null means it was cancelled or
	 * never posted.
	 */
	private Notification notification() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	/**
	 * Takes the listener of the latest audio focus request, so it is only usable after the service
	 * has started playing.
	 */
	private AudioManager.OnAudioFocusChangeListener focusListener() {
		return shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
	}

	@Test
	public void soundboardIntentsDoWhatTheirNamesSay() {
		Host.mediaPlaysFor(60000);
		SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
		service.setPlaylist(playlist("board", FILES + "a.mp3", FILES + "b.mp3"));

		// PLAY with index 1 picks the second file; a second PLAY after 5000 ms of play restarts
		// that track, so its position falls under 1000 ms.
		send(service, SOUNDBOARD + "PLAY", 1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Track 2 (playing)", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		later(5000);
		send(service, SOUNDBOARD + "PLAY", 1);
		assertTrue("from the start again", service.getPosition() < 1000);

		// Pausing removes notification 1; PAUSE_IF_PLAYING and PLAY_IF_PAUSED change state only
		// when the service is in the matching state.
		send(service, SOUNDBOARD + "PAUSE", -1);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertNull("no notification while paused", notification());
		send(service, SOUNDBOARD + "PAUSE_IF_PLAYING", -1);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		send(service, SOUNDBOARD + "PLAY_IF_PAUSED", -1);
		assertEquals("Track 2", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		send(service, SOUNDBOARD + "PAUSE_IF_PLAYING", -1);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());

		// REWIND moves back to Track 1 and starts playing even from Paused, and SKIP then moves
		// forward to Track 2.
		send(service, SOUNDBOARD + "REWIND", -1);
		assertEquals("Track 1", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		send(service, SOUNDBOARD + "SKIP", -1);
		assertEquals("Track 2", service.getNowPlayingText());

		// The URL action takes its target from the intent's data instead of a track index, and
		// playback starts on that URI.
		service.onStartCommand(new Intent(SOUNDBOARD + "URL", Uri.parse(FILES + "c.mp3")), 0, 1);
		Host.idle();
		assertEquals(FILES + "c.mp3", service.getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("the URL is the secondary player type", 2, service.playerType);

		// After STOP the position reads -1 and notification 1 is gone.
		send(service, SOUNDBOARD + "STOP", -1);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(-1, service.getPosition());
		assertNull(notification());
	}

	@Test
	public void trackEndGoesOnByRepeatMode() {
		Host.mediaPlaysFor(60000);
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Playlist list = playlist("ends", FILES + "a.mp3", FILES + "b.mp3");
		service.setPlaylist(list);
		send(service, service.getPlayAction(), 0);

		// Each later(60000) equals one track at the 60000 ms duration: the first moves to Track 2,
		// the second ends the list, and with repeat off both the service and the playlist's
		// playbackState become Stopped.
		later(60000);
		assertEquals("Track 2", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
		later(60000);
		assertEquals("repeat off stops after the last", AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(AudioService.PlaybackState.Stopped, list.playbackState);

		// ONE_TRACK replays Track 2 after its full length; switching to ALL_TRACKS then wraps from
		// the last track to Track 1 at the next end.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service, service.getPlayAction(), 1);
		later(60000);
		assertEquals("Track 2", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		later(60000);
		assertEquals("Track 1", service.getNowPlayingText());
	}

	@Test
	public void focusLossPausesDuckLowersGainResumes() {
		Host.mediaPlaysFor(60000);
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist("focus", FILES + "a.mp3"));
		send(service, service.getPlayAction(), 0);
		AudioManager.OnAudioFocusChangeListener focus = focusListener();

		// Can-duck loss keeps playing at left volume 0.1, transient loss pauses, and gain resumes
		// at 1.0, read from the shadow of the service's player field.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(0.1f, shadowOf(service.player).getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(1.0f, shadowOf(service.player).getLeftVolume(), 0.001f);

		// After a pause command, a focus gain must not restart playback, so pauses caused by focus
		// and by the user are kept apart.
		send(service, service.getPauseAction(), -1);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals("a user's pause stays", AudioService.PlaybackState.Paused, service.getState());
	}

	// ---- Radio61384's controls, with the services bound and run as the host runs them ----

	private Radio61384 launch() {
		// Every source plays for 180000 ms; AudioCacheService is bound for two intents, a plain
		// one and one with the START action, and both reach the same running instance.
		Host.mediaPlaysFor(180000);
		host.bindable(new Intent("com.mivorio.dev137436.app343892.audio.action.START", null, host.app, AudioService.class), AudioService.class);
		host.bindable(new Intent(host.app, AudioCacheService.class), AudioCacheService.class);
		host.bindable(new Intent("com.mivorio.dev137436.app343892.AudioCache.action.START", null, host.app, AudioCacheService.class), AudioCacheService.class);
		// setup creates, starts and resumes the activity; runStartedServices then handles the
		// services it started, so the rows exist before the test looks.
		controller = Robolectric.buildActivity(Radio61384.class).setup();
		host.runStartedServices();
		return controller.get();
	}

	private static View row(Radio61384 radio, int index) {
		return ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(index);
	}

	/** The marker icon of a row, 0 when hidden. */
	private static int marker(Radio61384 radio, int index) {
		// A visible marker reports the drawable resource it was created from, so the tests tell
		// the play, pause and stop icons apart.
		ImageView marker = (ImageView) row(radio, index).findViewById(R.id.play_marker);
		return marker.getVisibility() == View.VISIBLE ? shadowOf(marker.getDrawable()).getCreatedFromResId() : 0;
	}

	private static String text(Radio61384 radio, int id) {
		return ((TextView) radio.findViewById(id)).getText().toString();
	}

	private static boolean shown(Radio61384 radio, int id) {
		return radio.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * A click may start services, so they are run before the caller asserts.
	 */
	private void click(Radio61384 radio, int id) {
		radio.findViewById(id).performClick();
		host.runStartedServices();
	}

	/**
	 * Builds a menu item with position as its item id and the chosen group id and passes it
	 * straight to onContextItemSelected; the assertions after each call show what each group does.
	 */
	private void contextItem(Radio61384 radio, int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		radio.onContextItemSelected(item);
		host.runStartedServices();
	}

	@Test
	public void rowClickPlaysAndTheControlsFollow() {
		Radio61384 radio = launch();
		AudioService service = host.service(AudioService.class);
		// The row click is followed by runStartedServices so the play command reaches AudioService
		// before the checks.
		row(radio, 1).performClick();
		host.runStartedServices();

		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Morning Show", text(radio, R.id.track_title));
		assertTrue(shown(radio, R.id.pause) && !shown(radio, R.id.play));
		assertEquals(R.drawable.ic_play_circle_outline_black_24dp, marker(radio, 1));
		assertEquals(0, marker(radio, 0));
		// 3500 ms of play shows as 0:03, since the time is shown in whole seconds.
		later(3500);
		assertEquals("0:03", text(radio, R.id.time_current));

		click(radio, R.id.pause);
		assertTrue(shown(radio, R.id.play) && !shown(radio, R.id.pause));
		assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, marker(radio, 1));
		// While paused the time view is toggled on a timer, so 600 ms later it is hidden; pressing
		// play makes it visible again.
		later(600);
		assertEquals("the time blinks", View.INVISIBLE, radio.findViewById(R.id.time_current).getVisibility());

		click(radio, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.time_current).getVisibility());
		click(radio, R.id.next);
		assertEquals(FILES + "evening_news.mp3", service.getCurrentItem().uri);
		click(radio, R.id.prev);
		assertEquals("Morning Show", text(radio, R.id.track_title));

		// Stop clears the title and resets the time to 0:00 but leaves row 1 with the stop icon,
		// so the marker follows the last played row, not only a playing one.
		click(radio, R.id.stop);
		assertEquals("", text(radio, R.id.track_title));
		assertEquals("0:00", text(radio, R.id.time_current));
		assertEquals(R.drawable.ic_stop_black_24dp, marker(radio, 1));

		// The error listener gets what 1 and extra -1004, and the title must show the station name
		// followed by both values as passed.
		contextItem(radio, 14, 0);
		shadowOf(service.player).invokeErrorListener(1, -1004);
		Host.idle();
		assertEquals("Unable to play Radio 61384 Live: player error 1 (-1004)", text(radio, R.id.track_title));
	}

	@Test
	public void leavingThePausedScreenEndsTheBlink() {
		Radio61384 radio = launch();
		row(radio, 1).performClick();
		host.runStartedServices();
		click(radio, R.id.pause);
		// The activity is torn down while paused playback keeps the time blinking; the visibility
		// read after destroy must not change 600 ms later.
		controller.pause().stop().destroy();
		View time = radio.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		later(600);

		assertEquals("the timer no longer runs", shown, time.getVisibility());
	}

	@Test
	public void refreshKeepsThePlayingTrackCurrent() {
		Radio61384 radio = launch();
		row(radio, 1).performClick();
		host.runStartedServices();
		// Refresh while playing must keep row 1 marked, and after 180000 ms, one full source,
		// playback moves on to evening_news.
		shadowOf(radio).clickMenuItem(R.id.refresh);
		host.runStartedServices();

		assertEquals(R.drawable.ic_play_circle_outline_black_24dp, marker(radio, 1));
		later(180000);
		assertEquals(FILES + "evening_news.mp3", host.service(AudioService.class).getCurrentItem().uri);
	}

	@Test
	public void controlsActOnlyOnThisScreensPlaylist() {
		Radio61384 radio = launch();
		AudioService service = host.service(AudioService.class);
		// A playlist set on the service from outside takes over playback; next and groups 16 and
		// 17 on row 0 must leave it playing, and only the adapter's own playlist index moves to 1.
		Playlist other = playlist("other", FILES + "other.mp3");
		service.setPlaylist(other);
		send(service, service.getPlayAction(), 0);

		click(radio, R.id.next);
		contextItem(radio, 16, 0);
		contextItem(radio, 17, 0);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertTrue(other == service.getPlaylist());
		assertEquals(FILES + "other.mp3", service.getCurrentItem().uri);
		assertEquals("only the screen's selection moved", 1, ((PlaylistAdapter) ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter()).playlist.getCurrentIndex());

		// Row 3 of the screen's list is an asset from its audio folder; after 20000 ms group 18
		// restarts it near 0, group 16 on row 0 leaves it playing, group 16 on row 3, the current
		// row, pauses, and group 17 then stops.
		contextItem(radio, 15, 3);
		assertEquals("the asset from the audio folder", "Station Chime", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		later(20000);
		contextItem(radio, 18, 3);
		assertTrue("position reset", service.getPosition() < 1000);
		contextItem(radio, 16, 0);
		assertEquals("not the current row", AudioService.PlaybackState.Playing, service.getState());
		contextItem(radio, 16, 3);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		contextItem(radio, 17, 3);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void shuffleAndRepeatToggleAndPersist() {
		Radio61384 radio = launch();
		// Each indicator click toggles and toasts: two shuffle clicks end at SEQUENTIAL and three
		// repeat clicks cycle through one, all and off, each value saved in preferences.
		click(radio, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(radio, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));

		click(radio, R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		click(radio, R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(radio, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", prefs().getString("REPEAT_MODE", null));

		// Menu items set the modes directly, and the values reach both preferences and the fields
		// of the service's playlist.
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		Playlist list = host.service(AudioService.class).getPlaylist();
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, list.playbackOrder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
	}

	/**
	 * The preferences file in which the screen stores the shuffle and repeat modes.
	 */
	private android.content.SharedPreferences prefs() {
		return host.app.getSharedPreferences("com.mivorio.dev137436.app343892.AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void optionsMenuSharesStopsAndOpensPreferences() {
		Radio61384 radio = launch();
		row(radio, 1).performClick();
		host.runStartedServices();

		// Share sends the current title followed by its file URI.
		shadowOf(radio).clickMenuItem(R.id.share);
		Intent share = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Morning Show " + FILES + "morning_show.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(radio).clickMenuItem(R.id.stop);
		host.runStartedServices();
		assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getState());

		// With playback stopped, goto_current_track has no track and toasts, and preferences
		// starts PodcastPreferences.
		shadowOf(radio).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
		shadowOf(radio).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
	}
}
