package com.mivorio.dev137436.app343892;

/**
 * One entry of the audio cache: its type and whether a downloaded copy is on disk. The map also
 * keeps the entry's stored number (a playback position) and string (its local file path) here.
 */
public class CacheItem {
	public boolean isCached;
	public CacheItemType state = CacheItemType.NONE;
	int value;
	String string = "";

	/**
	 * A fresh entry for a key the cache does not hold: type NONE, not cached.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public enum CacheItemType {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}
}
