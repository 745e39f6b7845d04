package com.mivorio.dev137436.app343892;

/**
 * A background fetch of a track's info: DownloadListener (a live stream's Shoutcast statistics),
 * MetadataLoadTask (an asset file's tags) and RemoteMetadataTask (a remote file's tags). Each is an
 * AsyncTask, whose cancel(boolean) stops it; a cancelled task delivers nothing.
 */
public interface TrackInfoTask {
	boolean cancel(boolean mayInterruptIfRunning);

	interface Listener {
		void onTrackInfoLoaded(TrackSource info);
	}
}
