/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age. EXPAND builds a larger playlist from the current one plus four string-array
 * resources. SAVE writes the current playlist to an app-private file. The static current playlist
 * passes results between these actions and other components, and a loaded or expanded playlist
 * replaces it before the result broadcast goes out. Each step records a PlaylistStatus in shared
 * preferences so the static is* queries can read progress from any context, while CANCEL is caught
 * in onStartCommand on the main thread and sets flags the worker checks once its work returns.
 */
package com.mivorio.dev137436.app343892;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev137436.app343892.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app343892.Playlist.PlaylistExpander.ExpanderState;
import com.mivorio.dev137436.app343892.Playlist.PlaylistFile;
import com.mivorio.dev137436.app343892.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio61384_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and caller through the static getter and setter; it outlives the
	 * service, so a later SAVE writes whatever LOAD or EXPAND last stored.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These four are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read and change them on the main thread.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Radio61384_PlaylistManager() {
		super("Radio61384_PlaylistManager");
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a Playlist only if the read finished and the file is young enough, else null. With
	 * the default one-day limit of 86,400,000 ms, a file stamped two hours ago has an age of
	 * 7,200,000 and gives FRESH, and one stamped 25 hours ago has an age of 90,000,000 and gives
	 * STALE. A timestamp in the future makes the age negative, which also gives STALE unless the
	 * limit is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				long timeNow = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A cancelled or failed read sets no status here, so the stored status stays
				// LOADING.
				if (playlistFile.isCancelled() || playlistFile.state == FileState.FAILED) {
					playlist = null;
				} else {
					// a max age of zero or less means the saved playlist never expires
					long ageInMillis = timeNow - playlistFile.timestamp;
					if (maxAgeInMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeInMillis)) {
						playlist = new Playlist(playlistFile, this);
						saveStatus(PlaylistStatus.FRESH);
					} else {
						playlist = null;
						saveStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to report NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last written by saveStatus, so both must use the same preferences name and
	 * key. A missing key gives UNKNOWN, while a stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(
						"com.mivorio.dev137436.app343892.Radio61384.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio61384_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Writes the playlist to an app-private file, replacing its old content. It then records SAVED
	 * and broadcasts PLAYLIST_SAVED, or records ERROR_SAVING and broadcasts ERROR. A null
	 * playlist, or a null or empty filename, goes straight to the error path without touching any
	 * file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			saveStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				playlistFile.state = FileState.RUNNING;
				DataOutputStream dataOutputStream = null;
				try {
					try {
						dataOutputStream = new DataOutputStream(
								new BufferedOutputStream(openFileOutput(filename,
										Context.MODE_PRIVATE)));
						playlistFile.write(dataOutputStream);
						playlistFile.state = FileState.FINISHED;
					} catch (IOException e) {
						// The file state is marked before rethrowing so readers of the state see
						// the failure; the outer catch then turns it into the error result.
						playlistFile.state = FileState.FAILED;
						throw e;
					} finally {
						if (dataOutputStream != null) {
							// The nested finally makes close run even if flush throws; an
							// exception from either also reaches the outer catch, even after a
							// write that succeeded.
							try {
								dataOutputStream.flush();
							} finally {
								dataOutputStream.close();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			} else {
				return;
			}
		}
		if (error) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			saveStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.FILENAME",
					filename);
			sendBroadcast(broadcast);
		}
	}

	/**
	 * Keeps the in-memory status used by broadcasts and onDestroy in step with the stored one;
	 * commit writes synchronously, so an is* query made right after sees the new value.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev137436.app343892.Radio61384.PlaylistManager",
				MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every error broadcast carries the current status name so receivers can tell which stage
	 * failed; the filename and playlist id extras are added only when given.
	 */
	private void broadcastError(String filename, String playlistName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistName != null) {
			broadcast
					.putExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.PLAYLIST_ID", playlistName);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * True only while the stored status is EXPANDING; every other constant, listed or not, leaves
	 * false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		switch (storedStatus) {
		case EXPANDING:
			expanding = true;
			break;
		case CANCELLED_EXPANDING:
		case ERROR_EXPANDING:
		case EXPANDED:
		case FRESH:
		case STALE:
			break;
		}
		return expanding;
	}

	/**
	 * True for LOADING and also for EXPANDING; any other status gives false.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean loading = false;
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		switch (storedStatus) {
		case LOADING:
		case EXPANDING:
			loading = true;
			break;
		case CANCELLED_LOADING:
		case ERROR_LOADING:
		case FRESH:
		case STALE:
			break;
		}
		return loading;
	}

	/**
	 * True for SAVING and also for EXPANDING; any other status, SAVED included, gives false.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean saving = false;
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		switch (storedStatus) {
		case SAVING:
		case EXPANDING:
			saving = true;
			break;
		case CANCELLED_LOADING:
		case CANCELLED_EXPANDING:
		case ERROR_LOADING:
		case ERROR_EXPANDING:
		case FRESH:
		case STALE:
			break;
		}
		return saving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A file operation is left alone while the status is SAVING; otherwise a pending or
		// running one is marked CANCELLED, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.state == FileState.PENDING ||
                        playlistFile.state == FileState.RUNNING)) {
            playlistFile.state = FileState.CANCELLED;
        }
		if (expander != null
				&& (expander.state == ExpanderState.PENDING || expander.state == ExpanderState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first so is* queries report the load while the file is read.
				saveStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day; a value of zero or less turns off the
				// age check in loadPlaylist.
				long maxAgeInMillis = intent
						.getLongExtra(
								"com.mivorio.dev137436.app343892.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked after loadPlaylist returns, so a CANCEL that arrived
					// during the read wins over a playlist that was found.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast so receivers
							// calling getCurrentPlaylist get the new one; FRESH was already stored
							// by loadPlaylist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(
									"com.mivorio.dev137436.app343892.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcast);
						}
					} else {
						// The STATUS extra carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING
						// when the read was cancelled or failed.
						Intent broadcast = new Intent();
						broadcast
								.setAction("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.STATUS", status
								.name());
						broadcast.putExtra(
								"com.mivorio.dev137436.app343892.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.action.EXPAND".equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				// EXPAND needs a playlist from an earlier LOAD or EXPAND, or one set through
				// setCurrentPlaylist; without one it reports ERROR_EXPANDING with no id.
				Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null) {
					String playlistName = originalPlaylist.id;
					// The four resource ids default to 0 when absent, and Resources.getStringArray
					// throws Resources.NotFoundException for an id that names no array.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev137436.app343892.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev137436.app343892.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev137436.app343892.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int typesResId = intent.getIntExtra(
							"com.mivorio.dev137436.app343892.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);

					String filename = intent
							.getStringExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpand = false;
					// A null filename also passes this test, and the later savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent
								.getBooleanExtra(
										"com.mivorio.dev137436.app343892.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					if (cancelled) {
						playlist = null;
					} else if (originalPlaylist == null) {
						playlist = null;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the original id and title and copies the
							// other metadata fields, so the built playlist keeps them while
							// addTracks takes entries from the four arrays.
							expander = new PlaylistExpander(
									originalPlaylist.id,
									originalPlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] types = resources
										.getStringArray(typesResId);
								expander.subtitle = originalPlaylist.subtitle;
								expander.artwork = originalPlaylist.artwork;
								expander.description = originalPlaylist.description;
								expander.link = originalPlaylist.link;
								expander.audioFolder = originalPlaylist.audioFolder;
								playlist = expander.addTracks(
										files, titles, descriptions, types).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// As with LOAD, a cancel seen after the build overrides the result, and the
					// error names the original playlist id.
					if (cancelled || (expander != null && expander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistName);
					} else if (playlist != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(
									"com.mivorio.dev137436.app343892.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistName);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and writes whatever currentPlaylist holds now; a
				// null playlist ends in ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);
				savePlaylist(
						Radio61384_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before IntentService
		// queues it, so CANCEL can reach work the worker thread is still doing. The cancelled flag
		// is never cleared here, so later intents on this instance also end as cancelled wherever
		// they check it.
		if (intent != null
				&& "com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
                playlistFile.state = FileState.CANCELLED;
            }
			if (expander != null) {
                expander.cancel();
            }
			// stopSelf asks the system to stop the service, which leads to onDestroy; the CANCEL
			// intent is still passed to super and queued, and onHandleIntent ignores it.
			stopSelf();
		}
		return (super.onStartCommand(intent, flags, startId));
	}
}
