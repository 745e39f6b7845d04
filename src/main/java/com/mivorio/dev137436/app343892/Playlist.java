package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

/**
 * A list of stations with a current index, its play order and repeat mode. The playback state is
 * kept in step by AudioService so the list rows can show the right marker.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC, MANUAL }

	/** AUTOMATIC: the track ended by itself, MANUAL: the user skipped. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	private static Random random;

	public String id;
	public String title;
	public String subtitle;
	public String artwork;
	public String description;
	public String link;
	public String path;
	public String name;
	public String source;
	public String audioFolder;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public LoadMode mode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String options;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	public String key;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private int currentIndex = -1;

	Playlist() {
	}

	/** The playlist a PlaylistFile read back. */
	public Playlist(PlaylistFile file, Context context) {
		Playlist saved = file.playlist;
		id = saved.id;
		title = saved.title;
		subtitle = saved.subtitle;
		artwork = saved.artwork;
		description = saved.description;
		link = saved.link;
		path = saved.path;
		name = saved.name;
		source = saved.source;
		audioFolder = saved.audioFolder;
		playbackOrder = saved.playbackOrder;
		mode = saved.mode;
		repeatMode = saved.repeatMode;
		options = saved.options;
		items = saved.items;
		key = saved.key;
		currentIndex = saved.currentIndex;
	}

	/** Makes the shared random source the shuffle order draws from. */
	public static synchronized void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	/** The app ships its stations in the Radio61384_track_* arrays when it can expand them. */
	public static boolean isExpandable(Context context) {
		return context.getResources().getStringArray(R.array.Radio61384_track_files).length > 0;
	}

	public int size() {
		return (items != null) ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < size());
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** -1 clears the current track; other indexes outside the list are ignored. */
	public void setCurrentIndex(int index) {
		if ((index == -1) || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && (index == currentIndex);
	}

	/** The same playlist, maybe another copy of it: same id and path. */
	public boolean matches(Playlist other) {
		return (other != null) && IntEquality.equal(id, other.id) && IntEquality.equal(path, other.path);
	}

	/** The key a track's stored state (such as its position) is kept under; null for no track. */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? key + "/" + AudioItem.normalizeUri(item.uri) : null;
	}

	/** Steps back one track; from the first track only when repeating. */
	public boolean previous() {
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if ((size() > 0) && (repeatMode != RepeatMode.OFF)) {
			currentIndex = size() - 1;
			return true;
		}
		return false;
	}

	/**
	 * Moves to the next track. A track that ended by itself is played again with ONE_TRACK. In
	 * shuffle order any other track follows; in sequence the end of the list wraps only when
	 * repeating. False means there is no next track.
	 */
	public boolean next(AdvanceMode advanceMode) {
		int count = size();
		if (count == 0) {
			return false;
		}
		if ((advanceMode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)
				&& isValidIndex(currentIndex)) {
			return true;
		}
		if ((playbackOrder == PlaybackOrder.SHUFFLE) && (count > 1)) {
			prepare();
			int index;
			do {
				index = random.nextInt(count);
			} while (index == currentIndex);
			currentIndex = index;
			return true;
		}
		if (currentIndex + 1 < count) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.OFF) {
			return false;
		}
		currentIndex = 0;
		return true;
	}

	/**
	 * Builds a playlist from the header (and any tracks) of a playlist asset, from tracks given as
	 * parallel arrays, or both. A cancelled builder builds nothing.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		private final Context context;
		private String id;
		private String title;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		public String assetPath;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public String subtitle;
		public String artwork;
		public String description;
		public String link;
		public String audioFolder;
		public volatile ExpanderState state = ExpanderState.PENDING;

		/** For a playlist read from assetPath. */
		public PlaylistExpander(Context context) {
			this.context = context;
		}

		/** For a playlist made from addTracks. */
		public PlaylistExpander(String id, String title) {
			this.context = null;
			this.id = id;
			this.title = title;
		}

		/** Takes the shuffle order stored under PLAYLIST_MODE, when there is one. */
		public PlaylistExpander applyPreferences(Context context) {
			SharedPreferences prefs = context.getSharedPreferences(
					"com.mivorio.dev137436.app343892.AudioActivity", Context.MODE_PRIVATE);
			String order = prefs.getString("PLAYLIST_MODE", null);
			if (order != null) {
				try {
					playbackOrder = PlaybackOrder.valueOf(order);
				} catch (IllegalArgumentException e) {
					// an unknown name keeps the order set before
				}
			}
			return this;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * One track per file; a missing title or description is empty and a missing type is
		 * REMOTE.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!isCancelled()) {
				state = ExpanderState.RUNNING;
			}
			for (int index = 0; (index < files.length) && !isCancelled(); index++) {
				tracks.add(new AudioItem(valueAt(titles, index), valueAt(descriptions, index), files[index],
						AudioItem.StreamType.fromName(valueAt(types, index))));
			}
			return this;
		}

		private static String valueAt(String[] values, int index) {
			return ((values != null) && (index < values.length)) ? values[index] : "";
		}

		/** Null when cancelled or when the asset can't be read. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = ExpanderState.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			if ((assetPath != null) && (context != null)) {
				try {
					readAsset(playlist);
				} catch (IOException e) {
					e.printStackTrace();
					state = ExpanderState.FAILED;
					return null;
				}
			}
			if (subtitle != null) {
				playlist.subtitle = subtitle;
			}
			if (artwork != null) {
				playlist.artwork = artwork;
			}
			if (description != null) {
				playlist.description = description;
			}
			if (link != null) {
				playlist.link = link;
			}
			if (audioFolder != null) {
				playlist.audioFolder = audioFolder;
			}
			playlist.items.addAll(tracks);
			playlist.path = assetPath;
			playlist.source = activityClassName;
			playlist.mode = loadMode;
			playlist.playbackOrder = playbackOrder;
			playlist.repeatMode = repeatMode;
			playlist.key = playlist.id;
			playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
			if (isCancelled()) {
				return null;
			}
			state = ExpanderState.FINISHED;
			return playlist;
		}

		/**
		 * The asset is a properties file: the header keys id, title, subtitle, artwork,
		 * description, link, name, options and audioFolder, then the tracks as
		 * track.N.file|title|description|type for N = 1, 2, ...
		 */
		private void readAsset(Playlist playlist) throws IOException {
			Properties properties = new Properties();
			Reader reader = new InputStreamReader(context.getAssets().open(assetPath), "UTF-8");
			try {
				properties.load(reader);
			} finally {
				reader.close();
			}
			playlist.id = properties.getProperty("id");
			playlist.title = properties.getProperty("title");
			playlist.subtitle = properties.getProperty("subtitle");
			playlist.artwork = properties.getProperty("artwork");
			playlist.description = properties.getProperty("description");
			playlist.link = properties.getProperty("link");
			playlist.name = properties.getProperty("name");
			playlist.options = properties.getProperty("options");
			playlist.audioFolder = properties.getProperty("audioFolder");
			for (int number = 1; properties.getProperty("track." + number + ".file") != null; number++) {
				String prefix = "track." + number + ".";
				playlist.items.add(new AudioItem(properties.getProperty(prefix + "title", ""),
						properties.getProperty(prefix + "description", ""),
						properties.getProperty(prefix + "file"),
						AudioItem.StreamType.fromName(properties.getProperty(prefix + "type"))));
			}
		}
	}

	/**
	 * A playlist saved as JSON in a private file: {"timestamp": millis, "playlist": {...}}.
	 */
	public static class PlaylistFile {

		public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile FileState state = FileState.PENDING;
		/** When the playlist was saved. */
		public long timestamp;
		Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
			this.timestamp = System.currentTimeMillis();
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file and IOException when it does not
		 * hold a saved playlist. A cancelled read reads nothing.
		 */
		public void read(Context context, String name) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = FileState.RUNNING;
			try {
				InputStream in = context.openFileInput(name);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[4096];
					int count;
					while (((count = in.read(buffer)) != -1) && !isCancelled()) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
			} catch (JSONException | IllegalArgumentException e) {
				state = FileState.FAILED;
				throw new IOException("Not a saved playlist: " + name, e);
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			}
			if (!isCancelled()) {
				state = FileState.FINISHED;
			}
		}

		public void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("playlist", toJson(playlist));
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("subtitle", playlist.subtitle);
			json.put("artwork", playlist.artwork);
			json.put("description", playlist.description);
			json.put("link", playlist.link);
			json.put("path", playlist.path);
			json.put("name", playlist.name);
			json.put("source", playlist.source);
			json.put("audioFolder", playlist.audioFolder);
			json.put("options", playlist.options);
			json.put("key", playlist.key);
			json.put("playbackOrder", playlist.playbackOrder.name());
			json.put("mode", playlist.mode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject itemJson = new JSONObject();
				itemJson.put("title", item.title);
				itemJson.put("description", item.description);
				itemJson.put("uri", item.uri);
				itemJson.put("type", item.streamType.name());
				itemJson.put("album", item.album);
				itemJson.put("artist", item.artist);
				itemJson.put("year", item.year);
				items.put(itemJson);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.title = json.optString("title", null);
			playlist.subtitle = json.optString("subtitle", null);
			playlist.artwork = json.optString("artwork", null);
			playlist.description = json.optString("description", null);
			playlist.link = json.optString("link", null);
			playlist.path = json.optString("path", null);
			playlist.name = json.optString("name", null);
			playlist.source = json.optString("source", null);
			playlist.audioFolder = json.optString("audioFolder", null);
			playlist.options = json.optString("options", null);
			playlist.key = json.optString("key", null);
			playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
			playlist.mode = LoadMode.valueOf(json.getString("mode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray items = json.getJSONArray("items");
			for (int index = 0; index < items.length(); index++) {
				JSONObject itemJson = items.getJSONObject(index);
				AudioItem item = new AudioItem(itemJson.optString("title", ""),
						itemJson.optString("description", ""), itemJson.getString("uri"),
						AudioItem.StreamType.valueOf(itemJson.getString("type")));
				item.album = itemJson.optString("album", null);
				item.artist = itemJson.optString("artist", null);
				item.year = itemJson.optString("year", null);
				playlist.items.add(item);
			}
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}
	}
}
