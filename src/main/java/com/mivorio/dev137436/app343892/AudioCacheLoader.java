package com.mivorio.dev137436.app343892;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved AudioCacheMap from the app's private file named by the FILENAME extra and answers
 * LOADED with the map, ERROR when the file can't be read, or CANCELLED when the service was
 * stopped while reading. Each answer carries the file name. A file that does not exist yet loads
 * as an empty map, so the first save has a name to go to.
 */
public class AudioCacheLoader extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FILENAME");
		AudioCacheMap map = null;
		if (fileName != null && fileName.length() > 0) {
			try {
				map = load(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				// a name holding a path separator
				e.printStackTrace();
			}
		}
		Intent i = new Intent();
		if (cancelled) {
			i.setAction("com.mivorio.dev137436.app343892.AudioCacheLoader.broadcast.CANCELLED");
		} else if (map == null) {
			i.setAction("com.mivorio.dev137436.app343892.AudioCacheLoader.broadcast.ERROR");
		} else {
			i.setAction("com.mivorio.dev137436.app343892.AudioCacheLoader.broadcast.LOADED");
			i.putExtra("com.mivorio.dev137436.app343892.extra.AUDIO_CACHE", map);
		}
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev137436.app343892.extra.FILENAME", fileName);
		sendBroadcast(i);
	}

	private AudioCacheMap load(String fileName) throws IOException {
		DataInputStream in;
		try {
			in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
		} catch (FileNotFoundException e) {
			return new AudioCacheMap();
		}
		try {
			return AudioCacheMap.read(in);
		} finally {
			in.close();
		}
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
