package com.mivorio.dev137436.app343892;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the AUDIO_CACHE extra to the app's private file named by the
 * FILENAME extra and answers SAVED, ERROR (no map, no name, or the write failed) or CANCELLED
 * (the service was stopped while writing). Each answer carries the file name. The map is written
 * to a temporary file first, so a failed write leaves the last saved copy in place.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev137436.app343892.extra.AUDIO_CACHE");
		boolean saved = false;
		if (fileName != null && fileName.length() > 0 && map != null) {
			try {
				save(map, fileName);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				// a name holding a path separator
				e.printStackTrace();
			}
		}
		Intent i = new Intent();
		if (cancelled) {
			i.setAction("com.mivorio.dev137436.app343892.AudioCacheSaver.broadcast.CANCELLED");
		} else if (saved) {
			i.setAction("com.mivorio.dev137436.app343892.AudioCacheSaver.broadcast.SAVED");
		} else {
			i.setAction("com.mivorio.dev137436.app343892.AudioCacheSaver.broadcast.ERROR");
		}
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev137436.app343892.extra.FILENAME", fileName);
		sendBroadcast(i);
	}

	private void save(AudioCacheMap map, String fileName) throws IOException {
		File target = getFileStreamPath(fileName);
		File temp = getFileStreamPath(fileName + ".tmp");
		target.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try {
			map.write(out);
		} finally {
			out.close();
		}
		if (!temp.renameTo(target)) {
			temp.delete();
			throw new IOException("Unable to write " + target.getPath());
		}
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
