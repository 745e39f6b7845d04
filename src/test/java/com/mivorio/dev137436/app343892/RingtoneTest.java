/*
 * Robolectric tests for setting a system sound from a station track. SetRingtoneService is run
 * directly on built intents for asset, remote, live and missing sources. The station activity's
 * context-menu handlers are driven through the write-settings and storage permission steps. The
 * service answers by broadcast, which run() reduces to a short string, and a successful set is
 * checked by following the default sound uri into the media store and comparing bytes. launch()
 * turns on the activity's handler flags by reflection after setup, and a local StationServer
 * serves the remote files in the second test.
 */
package com.mivorio.dev137436.app343892;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev137436.stubs.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** SetRingtoneService per kind of source, and Radio61384's sound handlers (context-menu groups 1 to 3). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Common prefix of the service's extra keys and of its answer actions; run() strips it so that
	 * answers read as RINGTONE_SET or ERROR.
	 */
	private static final String PREFIX = "com.mivorio.dev137436.app343892.SetRingtoneService.";
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private final Host host = new Host();

	/**
	 * Builds the service intent for one item, carrying the item, the asset folder its relative uri
	 * is resolved against, and the RingtoneManager type to set.
	 */
	private Intent setSound(AudioItem item, int type) {
		return new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", "Radio61384/audio").putExtra(PREFIX + "RINGTONE_TYPE", type);
	}

	/** Runs the service on intent; its answer's action and message. */
	private String run(Intent intent) {
		// handleIntent runs the work on this thread, so the answer broadcast is already recorded
		// when it is read below.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		// Each run adds one answer, so the newest broadcast belongs to this run; answers from
		// earlier runs in the same test stay in the list.
		Intent answer = sent.get(sent.size() - 1);
		assertTrue(answer.hasCategory(Intent.CATEGORY_DEFAULT));
		String message = answer.getStringExtra("com.mivorio.dev137436.app343892.extra.ERROR_MESSAGE");
		// For example, an action of PREFIX plus ERROR carrying the message x becomes "ERROR: x",
		// while an answer without a message returns the suffix alone.
		return answer.getAction().substring(PREFIX.length()) + (message != null ? ": " + message : "");
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks and closes it; read returns -1 only at the
	 * end of the stream.
	 */
	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** The default sound of type sits in folder and holds expected. */
	private void assertDefaultSound(int type, String folder, byte[] expected) throws Exception {
		// The id at the end of the default sound's uri is appended to the external audio table, so
		// the row can be queried for its relative path and opened for its bytes.
		Uri entry = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(host.app, type)));
		Cursor cursor = host.app.getContentResolver().query(entry, new String[] { MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null);
		assertTrue(cursor.moveToFirst());
		// The stored relative path ends with a slash, so the folder name alone would not match.
		assertEquals(folder + "/", cursor.getString(0));
		cursor.close();
		assertArrayEquals(expected, read(host.app.getContentResolver().openInputStream(entry)));
	}

	@Test
	public void assetBecomesTheNotificationSound() throws Exception {
		assertEquals("RINGTONE_SET", run(setSound(new AudioItem("Chime", "", "station_chime.wav", AudioItem.StreamType.ASSET), RingtoneManager.TYPE_NOTIFICATION)));
		assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
				read(host.app.getAssets().open("Radio61384/audio/station_chime.wav")));
		// Setting one type leaves the others alone, so the alarm default stays null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void remoteFileBecomesTheAlarmSoundAndRefusalsAnswerError() throws Exception {
		// A fresh temporary folder holds the one file that the server serves under /files/.
		File files = Files.createTempDirectory("ringtone").toFile();
		byte[] show = "the morning show's bytes".getBytes("UTF-8");
		Files.write(new File(files, "show.mp3").toPath(), show);
		// Port 0 is passed, and the port actually used is read back with getPort to build the base
		// address.
		StationServer server = new StationServer(0, files);
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getPort();
			assertEquals("RINGTONE_SET", run(setSound(new AudioItem("Show", "", base + "/files/show.mp3", AudioItem.StreamType.REMOTE), RingtoneManager.TYPE_ALARM)));
			assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, show);

			// Each of these is expected to fail: a live stream, an asset that does not exist, a
			// remote file the server does not have, and a remote .html page.
			AudioItem[] refused = {
					new AudioItem("Live", "", base + "/stream", AudioItem.StreamType.LIVE),
					new AudioItem("Gone", "", "no_such_file.wav", AudioItem.StreamType.ASSET),
					new AudioItem("Gone", "", base + "/files/gone.mp3", AudioItem.StreamType.REMOTE),
					new AudioItem("Page", "", base + "/page.html", AudioItem.StreamType.REMOTE) };
			for (AudioItem item : refused) {
				// The item's uri is the assertion message, so a failure names the source that was
				// wrongly accepted.
				assertTrue(item.uri, run(setSound(item, RingtoneManager.TYPE_RINGTONE)).startsWith("ERROR: "));
			}
			// After all four refusals the ringtone default is still unset.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
		} finally {
			server.stop();
		}
	}

	// Radio61384's handlers: the first commit turns them off; the tests turn them on.

	private Radio61384 launch(String... enabledFlags) throws Exception {
		// Storage is reported as mounted before setup; a test can change this afterwards to reach
		// the no-storage branch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.bindable(new Intent("com.mivorio.dev137436.app343892.audio.action.START", null, host.app, AudioService.class), AudioService.class);
		host.bindable(new Intent("com.mivorio.dev137436.app343892.AudioCache.action.START", null, host.app, AudioCacheService.class), AudioCacheService.class);
		Radio61384 radio = Robolectric.buildActivity(Radio61384.class).setup().get();
		// Services the activity started during setup are run before any flags are set or menus
		// built.
		host.runStartedServices();
		// Each named boolean field is set true only after setup, so a handler is enabled just for
		// the test that names it.
		for (String flag : enabledFlags) {
			Field field = Radio61384.class.getDeclaredField(flag);
			field.setAccessible(true);
			field.setBoolean(radio, true);
		}
		return radio;
	}

	/** The row's context menu, as a long press on it makes it. */
	private static ContextMenuBuilder menu(Radio61384 radio, AudioItem.StreamType type) throws Exception {
		// currentPlaylist is read by reflection to find the first row of the wanted stream type;
		// the loop assumes such a row exists.
		Field field = Radio61384.class.getDeclaredField("currentPlaylist");
		field.setAccessible(true);
		Playlist playlist = (Playlist) field.get(radio);
		int position = 0;
		while (playlist.getItem(position).streamType != type) {
			position++;
		}
		ContextMenuBuilder menu = new ContextMenuBuilder(radio);
		// onContextMenuRequested fills the menu for that row position, as a long press would.
		radio.onContextMenuRequested(menu, position);
		return menu;
	}

	/** Picks the menu's entry of group. */
	private static void select(Radio61384 radio, ContextMenuBuilder menu, int group) {
		// Every entry in the group is selected, not only the first one found.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				radio.onContextItemSelected(menu.getItem(i));
			}
		}
	}

	/**
	 * Presses a button of the newest AlertDialog, then calls Host.idle before the test checks what
	 * followed.
	 */
	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Host.idle();
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this uid and package, with MODE_ERRORED standing for a
	 * refusal.
	 */
	private void allowWriteSettings(boolean allowed) {
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Skips started services until one for SetRingtoneService is found; it returns null once the
	 * queue runs out, which the refusal tests assert.
	 */
	private Intent nextStartedRingtoneService() {
		Intent intent;
		while ((intent = shadowOf(host.app).getNextStartedService()) != null
				&& !intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
		}
		return intent;
	}

	@Test
	public void permissionFlowSetsTheNotificationSound() throws Exception {
		// Write-settings starts out refused, so selecting the notification entry (group 2) shows a
		// dialog first.
		allowWriteSettings(false);
		Radio61384 radio = launch("notificationEnabled");
		ShadowActivity shadow = shadowOf(radio);
		select(radio, menu(radio, AudioItem.StreamType.ASSET), 2);

		// The positive button starts the system write-settings screen for a result, with request
		// code 50.
		click(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(50, settings.requestCode);

		allowWriteSettings(true);
		// With the op now allowed, the settings result makes the activity ask for storage
		// permission under request code 2.
		shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(STORAGE, request.requestedPermissions);

		shadowOf(host.app).grantPermissions(STORAGE);
		// Granting storage and delivering the result starts the service with the notification
		// type, and running that intent sets the sound.
		radio.onRequestPermissionsResult(2, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent start = nextStartedRingtoneService();
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, start.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
		assertEquals("RINGTONE_SET", run(start));
	}

	@Test
	public void refusalsClearThePendingRequest() throws Exception {
		allowWriteSettings(false);
		Radio61384 radio = launch("alarmEnabled");
		select(radio, menu(radio, AudioItem.StreamType.ASSET), 3);
		// Declining the dialog clears the pending request, so a later settings result with code 50
		// asks for no permission.
		click(DialogInterface.BUTTON_NEGATIVE);
		allowWriteSettings(true);
		radio.onActivityResult(50, Activity.RESULT_OK, null);
		assertNull(shadowOf(radio).getLastRequestedPermission());

		select(radio, menu(radio, AudioItem.StreamType.ASSET), 3);
		// A denied result for code 3 drops the request, so a later granted result for the same
		// code starts no service.
		radio.onRequestPermissionsResult(3, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
		shadowOf(host.app).grantPermissions(STORAGE);
		radio.onRequestPermissionsResult(3, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
		assertNull(nextStartedRingtoneService());
	}

	@Test
	public void liveStreamNoPhoneAndNoStorageAreToasted() throws Exception {
		allowWriteSettings(true);
		shadowOf(host.app).grantPermissions(STORAGE);
		Radio61384 radio = launch("ringtoneEnabled", "notificationEnabled");
		String notificationSound = radio.getString(R.string.notification_sound);

		select(radio, menu(radio, AudioItem.StreamType.LIVE), 2);
		assertEquals(radio.getString(R.string.unable_to_set_live_stream, notificationSound), ShadowToast.getTextOfLatestToast());

		ContextMenuBuilder withPhone = menu(radio, AudioItem.StreamType.ASSET);
		// The menu is built while a phone is present, and the phone type is removed only before
		// selection, so the check made at selection time is the one tested.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(radio, withPhone, 1);
		assertEquals(radio.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		// A read-only mount counts as no usable external storage for the notification entry.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		select(radio, menu(radio, AudioItem.StreamType.ASSET), 2);
		assertEquals(radio.getString(R.string.unable_to_set_no_external_storage, notificationSound), ShadowToast.getTextOfLatestToast());
		// None of the three refusals started the service.
		assertNull(nextStartedRingtoneService());
	}

	@Test
	public void shareSendsTheRowsText() throws Exception {
		Radio61384 radio = launch("shareEnabled");
		// Group 4 shares the row, with the text formatted from listening_to and the row's title.
		select(radio, menu(radio, AudioItem.StreamType.ASSET), 4);
		Intent share = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(radio.getString(R.string.listening_to, "Station Chime"), share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
