/*
 * Reads the metadata tags of an audio asset off the main thread and hands the resulting
 * TrackSource to a listener. doInBackground opens the first descriptor in a MediaMetadataRetriever
 * and builds the TrackSource through tagsOf. onPostExecute then delivers it unless the task was
 * cancelled, and onCancelled drops the listener so a cancelled task does not call back.
 */
package com.mivorio.dev137436.app343892;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackSource> implements TrackInfoTask {
	private TrackInfoTask.Listener listener;
	
	public MetadataLoadTask(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}
	
	/**
	 * The tags the retriever's data source holds, read alike for an asset and a remote file.
	 */
	static TrackSource tagsOf(MediaMetadataRetriever retriever) {
		// The artist falls back to the album artist when missing
		return new TrackSource.Builder().title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
															   .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
																	? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
																		: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
															   .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
															   .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
															   .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
															   .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
															   .build();
	}

	/**
	 * Only the first descriptor is read, so callers must pass at least one. A null descriptor, or
	 * a runtime failure while opening or reading, yields TrackSource.empty() instead of a thrown
	 * error.
	 */
	private static TrackSource extractMetadata(AssetFileDescriptor... afds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		if (afds[0] != null) {
			try {
				AssetFileDescriptor afd = afds[0];
				// The offset and length confine reading to this asset's slice of the underlying
				// file, which matters when the descriptor points into a larger packed file.
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				return tagsOf(retriever);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				// release runs on the successful path too; by then tagsOf has already read every
				// tag, so releasing here loses nothing.
				try {
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return TrackSource.empty();
	}
	
	@Override
	protected final TrackSource doInBackground(AssetFileDescriptor... afds) {
		return extractMetadata(afds);
	}

	@Override
	protected final void onCancelled() {
		listener = null;
	}
	
	@Override
	protected final void onPostExecute(TrackSource result) {
		// Checking cancellation here as well as clearing the listener in onCancelled keeps a
		// cancelled task's result from reaching the listener.
		if (!isCancelled()) {
			if (listener != null) {
				listener.onTrackInfoLoaded(result);
			}
		}
	}
}
