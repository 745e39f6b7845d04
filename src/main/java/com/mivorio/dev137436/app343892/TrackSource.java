/*
 * Holds a track's info in one of two shapes. The package-private constructor fills the six
 * listener and bitrate counts plus the title and leaves the tag fields null. The Builder fills the
 * six tag fields and leaves every count at 0. All fields are final, so a TrackSource never changes
 * after construction.
 */
package com.mivorio.dev137436.app343892;

/**
 * A track's info: a live stream's Shoutcast statistics, or a file's tags. The title is the
 * stream's current song or the file's title tag. empty() is the one shared value for "no info".
 */
public final class TrackSource {
	/**
	 * Built from an empty Builder, so every count is 0 and every string is null.
	 */
	private static final TrackSource EMPTY = new Builder().build();

	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String duration;
	public final String genre;

	/**
	 * The parameter order (current, status, peak, max, unique, bitrate) differs from the field
	 * order, so callers must pass the values in this order.
	 */
	TrackSource(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = songTitle;
		this.artist = null;
		this.album = null;
		this.year = null;
		this.duration = null;
		this.genre = null;
	}

	private TrackSource(Builder builder) {
		this.status = 0;
		this.currentListeners = 0;
		this.uniqueListeners = 0;
		this.peakListeners = 0;
		this.maxListeners = 0;
		this.bitrate = 0;
		this.title = builder.title;
		this.artist = builder.artist;
		this.album = builder.album;
		this.year = builder.year;
		this.duration = builder.duration;
		this.genre = builder.genre;
	}

	public static TrackSource empty() {
		return EMPTY;
	}

	/**
	 * Never returns null; with no title, as in empty(), it gives "".
	 */
	public String getSongTitle() {
		return title != null ? title : "";
	}

	/** Collects a file's tags. */
	public static final class Builder {
		private String title;
		private String artist;
		private String album;
		private String year;
		private String duration;
		private String genre;

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder artist(String artist) {
			this.artist = artist;
			return this;
		}

		public Builder album(String album) {
			this.album = album;
			return this;
		}

		public Builder year(String year) {
			this.year = year;
			return this;
		}

		public Builder duration(String duration) {
			this.duration = duration;
			return this;
		}

		public Builder genre(String genre) {
			this.genre = genre;
			return this;
		}

		/**
		 * Each call makes a new instance; only empty() hands out a shared one.
		 */
		public TrackSource build() {
			return new TrackSource(this);
		}
	}
}
