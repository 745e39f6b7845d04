package com.mivorio.dev137436.app343892;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per key (a media URI or a playlist item key). Downloads go to
 * the folder getCurrentKey() names, each to the file getUrl(key) names. The listener hears every
 * change of an entry's type, removal included (as NONE). The service's worker tasks use the map
 * too, so every access is synchronized.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/**
	 * Stands for "no map yet"; AudioCacheService replaces it with a fresh map.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheStore.CacheListener listener;

	@Override
	public synchronized void setListener(CacheStore.CacheListener l) {
		listener = l;
	}

	@Override
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	@Override
	public synchronized boolean remove(String key) {
		CacheItem item = items.remove(key);
		if (item != null && item.state != CacheItem.CacheItemType.NONE) {
			notifyChanged(key, CacheItem.CacheItemType.NONE);
		}
		return item != null;
	}

	@Override
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The folder downloads go to: audio-cache in the app's own folder on external storage.
	 */
	@Override
	public String getCurrentKey() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev137436.app343892/files/audio-cache").getPath();
	}

	@Override
	public synchronized CacheItem.CacheItemType getType(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheItemType.NONE;
	}

	@Override
	public synchronized void putWithType(String key, CacheItem.CacheItemType type) {
		setType(entry(key), key, type);
	}

	/**
	 * The entry's local file path, as recorded when its download was set up.
	 */
	@Override
	public synchronized String getPath(String key) {
		return getString(key);
	}

	/**
	 * The local file a download of key goes to. The key's hash keeps two URIs that end in the
	 * same file name apart.
	 */
	@Override
	public String getUrl(String key) {
		String name = URLUtil.guessFileName(key, null, null);
		return new File(getCurrentKey(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	@Override
	public synchronized String getString(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.string : "";
	}

	@Override
	public synchronized void putInt(String key, int value) {
		entry(key).value = value;
	}

	@Override
	public synchronized void putIntWithType(String key, int value, CacheItem.CacheItemType type) {
		CacheItem item = entry(key);
		item.value = value;
		setType(item, key, type);
	}

	@Override
	public synchronized void putString(String key, String value) {
		entry(key).string = value != null ? value : "";
	}

	@Override
	public synchronized void putBoolean(String key, boolean value) {
		entry(key).isCached = value;
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void setType(CacheItem item, String key, CacheItem.CacheItemType type) {
		if (item.state != type) {
			item.state = type;
			notifyChanged(key, type);
		}
	}

	private void notifyChanged(String key, CacheItem.CacheItemType type) {
		if (listener != null) {
			listener.onCacheItemChanged(key, type);
		}
	}

	/**
	 * Writes every entry (key, type, cached flag, number, string); read() takes them back.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.isCached);
			out.writeInt(item.value);
			out.writeUTF(item.string);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = map.entry(in.readUTF());
			try {
				item.state = CacheItem.CacheItemType.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e.getMessage());
			}
			item.isCached = in.readBoolean();
			item.value = in.readInt();
			item.string = in.readUTF();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.state.name());
			dest.writeInt(item.isCached ? 1 : 0);
			dest.writeInt(item.value);
			dest.writeString(item.string);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = map.entry(source.readString());
				item.state = CacheItem.CacheItemType.valueOf(source.readString());
				item.isCached = source.readInt() != 0;
				item.value = source.readInt();
				item.string = source.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
