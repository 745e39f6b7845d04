/*
 * Fetches a remote file's tags off the main thread and hands them to a listener on the main
 * thread. doInBackground points a MediaMetadataRetriever at the URL and turns its tags into a
 * TrackSource through MetadataLoadTask.tagsOf. onCancelled drops the listener, and onPostExecute
 * also checks isCancelled, so nothing is delivered after a cancel.
 */
package com.mivorio.dev137436.app343892;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL. On any failure it delivers TrackSource.empty(), so
 * only the item's title is shown.
 */
public final class RemoteMetadataTask extends AsyncTask<String, Void, TrackSource> implements TrackInfoTask {
	private TrackInfoTask.Listener listener;

	public RemoteMetadataTask(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected final TrackSource doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only urls[0] is read; the empty map means no request headers are sent.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return MetadataLoadTask.tagsOf(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// Runs on both the success and the failure path, so the retriever is released even
			// after tagsOf returns.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return TrackSource.empty();
	}

	@Override
	protected final void onCancelled() {
		listener = null;
	}

	@Override
	protected final void onPostExecute(TrackSource result) {
		if (!isCancelled() && (listener != null)) {
			listener.onTrackInfoLoaded(result);
		}
	}
}
