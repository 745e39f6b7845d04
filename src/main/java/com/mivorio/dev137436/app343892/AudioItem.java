package com.mivorio.dev137436.app343892;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One station or track of a playlist. An ASSET item's uri is a file name in the playlist's audio
 * folder; REMOTE and LIVE items carry a full URL. album, artist and year are filled from tags.
 */
public class AudioItem implements Parcelable {

	public enum StreamType {
		ASSET, REMOTE, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * Parses a value of the Radio61384_track_types array ("asset", "remote", "live", in any
		 * case). Anything else is a REMOTE file.
		 */
		public static StreamType fromName(String name) {
			if (name != null) {
				String upper = name.trim().toUpperCase(Locale.US);
				for (StreamType type : values()) {
					if (type.name().equals(upper)) {
						return type;
					}
				}
			}
			return REMOTE;
		}
	}

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public StreamType streamType;

	public AudioItem(String title, String description, String uri, StreamType streamType) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.streamType = streamType;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", StreamType.REMOTE);
	}

	/** Only remote files are downloaded; live streams and asset files are not. */
	public boolean isDownloadable() {
		return streamType == StreamType.REMOTE;
	}

	public boolean isAsset() {
		return streamType == StreamType.ASSET;
	}

	/** An asset's uri is a bare file name inside the app, so it is not worth sharing. */
	public boolean shouldShareUri() {
		return streamType != StreamType.ASSET;
	}

	/** Trims the uri and drops trailing slashes; null becomes "". */
	public static String normalizeUri(String uri) {
		String normalized = (uri != null) ? uri.trim() : "";
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/** Two items are the same track when both exist and their normalized uris match, ignoring case. */
	public static boolean isSameTrack(AudioItem first, AudioItem second) {
		return (first != null) && (second != null)
				&& normalizeUri(first.uri).equalsIgnoreCase(normalizeUri(second.uri));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof AudioItem)) {
			return false;
		}
		AudioItem item = (AudioItem) other;
		return IntEquality.equal(title, item.title) && IntEquality.equal(description, item.description)
				&& IntEquality.equal(uri, item.uri) && IntEquality.equal(album, item.album)
				&& IntEquality.equal(artist, item.artist) && IntEquality.equal(year, item.year)
				&& streamType == item.streamType;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { title, description, uri, album, artist, year, streamType });
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(streamType != null ? streamType.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.streamType = (type != null) ? StreamType.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
