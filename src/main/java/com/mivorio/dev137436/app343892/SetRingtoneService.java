/*
 * Handles each request intent one at a time on the IntentService worker thread. It checks the
 * item, builds the MediaStore columns, and opens an input stream on the asset or on a downloaded
 * temp file. store then copies that stream into the shared folder and finds or creates the
 * MediaStore entry, whose URI becomes the new default. Outcomes are broadcast with PREFIX-based
 * actions, and the temp download is deleted on every path.
 */
package com.mivorio.dev137436.app343892;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * Makes an item the default ringtone, notification or alarm sound: copies its audio (an asset
 * from the audio folder, or a remote file) to the shared Ringtones, Notifications or Alarms
 * folder, registers the copy with MediaStore and sets it as the default for its type. Answers
 * RINGTONE_SET, or ERROR with a message (a live stream, a missing source, a failed copy).
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.mivorio.dev137436.app343892.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		// A missing type counts as a ringtone. Any value other than alarm or notification is
		// handled as a ringtone for the label, the folder and the IS_* flags.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: (type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone));
		String name = (item == null || item.uri == null) ? null : Uri.parse(item.uri).getLastPathSegment();
		if (name == null) {
			broadcastError(getString(R.string.set_sound_no_source, typeName));
			return;
		}
		if (item.streamType.isLive()) {
			broadcastError(getString(R.string.unable_to_set_live_stream, typeName));
			return;
		}
		String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);

		// With no dot, lastIndexOf gives -1, so the whole name is looked up as the extension; for
		// example, "b.MP3" is looked up as "mp3". An unknown extension falls back to audio/mpeg
		// just below.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// Exactly one of the three IS_* flags is true, and it matches the chosen type.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Declared outside the try so the finally can remove the temp file whether the copy
		// succeeded or failed.
		File download = null;
		try {
			InputStream in;
			if (item.isAsset()) {
				String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
				in = getAssets().open((audioFolder != null && audioFolder.length() > 0) ? audioFolder + "/" + item.uri : item.uri);
			} else {
				HttpURLConnection con = HttpUtil.openConnection(item.uri, "audio/*", null, 30000, 60000);
				// A null connection or an HTML answer becomes an IOException, which is reported
				// with the "no source" message below.
				if (con == null || HttpUtil.hasContentType(con, Arrays.asList("text/html"))) {
					throw new IOException("Not an audio file: " + item.uri);
				}
				// The remote body is saved to a temp file in the cache folder first, then read
				// back as the input for store.
				download = File.createTempFile("sound", null, getCacheDir());
				HttpUtil.saveToFile(con, download, null);
				in = new FileInputStream(download);
			}
			// The default is set only after the copy and its MediaStore entry both exist. Any
			// exception skips it, and no RINGTONE_SET is sent.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, name, folderName, values));
		} catch (IOException e) {
			broadcastError(getString(R.string.set_sound_no_source, typeName) + " " + e.getMessage());
			return;
		} catch (RuntimeException e) {
			broadcastError(getString(R.string.set_sound_failed, item.title, typeName) + " " + e.getMessage());
			return;
		} finally {
			if (download != null) {
				download.delete();
			}
		}
		Intent answer = new Intent(PREFIX + "RINGTONE_SET");
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(answer);
	}

	/**
	 * Copies in to the file name in the shared folder and returns the copy's MediaStore entry.
	 * Android 10 and later take the copy through MediaStore; earlier versions write the file and
	 * then register its path. An earlier entry for the same file is reused, not listed twice.
	 */
	private Uri store(InputStream in, String name, String folderName, ContentValues values) throws IOException {
		ContentResolver resolver = getContentResolver();
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri soundUri;
		// From Android 10 the entry is found or created first. The bytes then go through its URI
		// in "wt" mode, which truncates any older content of a reused entry.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName + "/");
			// Matching on both name and relative path keeps the same name in another shared folder
			// as a separate entry.
			soundUri = find(resolver, collection, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
					new String[] { name, folderName + "/" }, values);
			copy(in, resolver.openOutputStream(soundUri, "wt"));
		} else {
			File file = new File(Environment.getExternalStoragePublicDirectory(folderName), name);
			// The result of mkdirs is not checked. If the folder is still absent, FileOutputStream
			// throws FileNotFoundException, which is an IOException.
			file.getParentFile().mkdirs();
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// On older versions the file is written before it is registered, and the entry is
			// looked up by its absolute path.
			soundUri = find(resolver, collection, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() }, values);
		}
		return soundUri;
	}

	/** The entry selected, updated with values, or a new entry with values. */
	private static Uri find(ContentResolver resolver, Uri collection, String selection, String[] args, ContentValues values) throws IOException {
		// Only the id column is needed to build the entry's URI.
		Cursor cursor = resolver.query(collection, new String[] { MediaStore.MediaColumns._ID }, selection, args, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					Uri soundUri = ContentUris.withAppendedId(collection, cursor.getLong(0));
					// A reused entry gets the new values, so its title, MIME type and IS_* flags
					// follow the latest request.
					resolver.update(soundUri, values, null, null);
					return soundUri;
				}
			} finally {
				cursor.close();
			}
		}
		Uri soundUri = resolver.insert(collection, values);
		// A null from insert becomes an IOException, so the caller reports it like a failed copy.
		if (soundUri == null) {
			throw new IOException("MediaStore refused " + values.getAsString(MediaStore.MediaColumns.TITLE));
		}
		return soundUri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			// Checked inside the outer try, so in is still closed when openOutputStream returned
			// null.
			if (out == null) {
				throw new IOException("No output");
			}
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				// out is closed before in, whether or not the loop fails.
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private void broadcastError(String message) {
		Intent answer = new Intent(PREFIX + "ERROR");
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.mivorio.dev137436.app343892.extra.ERROR_MESSAGE", message);
		sendBroadcast(answer);
	}
}
