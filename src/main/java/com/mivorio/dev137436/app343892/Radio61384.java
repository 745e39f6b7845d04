/*
 * Shows a radio playlist in a RecyclerView above play, pause and stop controls, and drives
 * playback through a bound audio service and a bound audio cache service. A separate playlist
 * manager service loads, expands and saves the playlist and answers by broadcast; the receivers
 * then set currentPlaylist, hand it to the audio service and refresh the adapter. onStart binds
 * both services and registers four receivers, and onStop undoes all of it. currentPlaylist,
 * audioService and audioCacheService are shared by callbacks, receivers and PlaylistSyncTask,
 * whose background pass lines up cache entries with files on disk and with playback state. Track
 * info runs from a context menu item through progress dialog 3 and a fetch task to info dialog 2.
 */
package com.mivorio.dev137436.app343892;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Besides being the screen, the activity listens for clicks on the control buttons and receives
 * row clicks and context menu requests from the playlist adapter.
 */
public class Radio61384 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Position of this class in the parent class names array, found once in onCreate. It stays -1
     * when no entry matches. The share actions use it to name the screen when they have no track
     * text.
     */
    int activityIndex = -1;

    private static boolean enabled = true;
    /**
     * One static instance serves every instance of this screen. isParentReachable passes it this
     * activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Ringtone request type (1 ringtone, 2 notification, 3 alarm) and row position saved while a
     * permission prompt or settings screen is open. Both go back to -1 once the request is
     * granted, refused or cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingItemPosition = -1;

    /**
     * Toolbar background colour from onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * textColor and accentColor start from a fixed value and are replaced by applyToolbarTheme,
     * which onCreate calls with -1.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * The one cache sync pass; startSyncTask only starts another when this is null or finished. It
     * is cancelled and cleared in onStop and when this screen's cache file finishes loading.
     */
    private PlaylistSyncTask syncTask;
    /**
     * Playlist shown in the list. It can become the very object the audio service holds, when
     * onServiceConnected adopts the service's matching list, so changes made to it here reach the
     * service.
     */
    private Playlist currentPlaylist;

    /**
     * Content view of dialog 2, inflated once in onCreateDialog and filled again on each
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is read from the live view in
     * onSaveInstanceState, restored in onCreate, applied after layout in onPrepareDialog and reset
     * to 0 by showTrackInfo.
     */
    int trackInfoScrollY;

    /**
     * Text of the track info dialog sections, set by showTrackInfo and kept across recreation
     * through the saved state. A null or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. When non-null it is saved as "GettingTrackInfo", so a
     * recreated screen knows a fetch or dialog was pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that isHtmlChanged treats as unchanged. It is volatile because more than one thread may
     * touch it, and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * Whether the manager service builds and keeps this playlist. It controls loading in onCreate
     * and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first service connection or adapter refresh that finds a playlist and a
     * service plays track 0 and clears the flag. onCreate clears it.
     */
    private boolean autoSelectPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu, or null when the menu isn't built yet or has no refresh
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * showRefreshProgress asks for the spinner to start as soon as the refresh item exists.
     * needRefreshAction decides whether the refresh item stays in the menu.
     */
    private boolean showRefreshProgress;
    private boolean needRefreshAction;

    /**
     * Views looked up lazily. trackTitleView is cleared in playTrack and onStop so that
     * updatePlaybackUi looks it up again and sets the title afresh.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string before the title is blanked.
     */
    private String statusText;

    private PlayMode playMode = PlayMode.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the earlier one.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Seek bar, found lazily by resetProgress. The layout may lack it, which is why every update
     * has a branch that only sets the time text.
     */
    private SeekBar seekBar;

    /**
     * serviceBound is set once the connection arrives. serviceBindRequested keeps onStart from
     * calling bindService twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set from bindService's return in onStart, so it can be true before onServiceConnected has
     * set audioCacheService.
     */
    private boolean cacheBound;
    private CacheStore cacheStore;
    private AudioCacheService audioCacheService;

    /**
     * Gates for the ringtone, notification sound, alarm sound and share entries of the row context
     * menu and their handlers.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    /**
     * Whether the share item of the options menu stays, shown as an action with an icon.
     */
    private boolean showShareAction = false;

    /**
     * Next visibility of the time view during blinking. Each timer run applies it and then flips
     * it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so it posts onto the main thread. The track info steps use it to
     * reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection to the audio service. On connect it lines up this screen's playlist with the
     * service's and refreshes the controls.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder iBinder) {
                    // The binder must be a ServiceBinder; the service object comes from its
                    // serviceRef, and the cast to AudioService follows.
                    ServiceBinder binder = (ServiceBinder) iBinder;
                    Object service = binder.serviceRef.get();
                    audioService = (AudioService) service;
                    serviceBound = true;

                    // The playback UI is refreshed first; it only changes anything if the service
                    // already holds this playlist.
                    updatePlaybackUi();

                    if (audioService != null) {
                        // A paused service holding this playlist makes the time view blink, as the
                        // Paused broadcast does.
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                    // A non-empty service list that matches is adopted as currentPlaylist, so the
                    // screen and the service share one object. An empty or missing service list is
                    // replaced by ours. A non-empty list that doesn't match is left in place.
                    if (currentPlaylist != null && audioService != null) {
                        Playlist list = audioService.getPlaylist();
                        if (list != null && list.size() != 0) {
                            if (currentPlaylist.matches(list)) {
                                currentPlaylist = list;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(list);
                                }
                            }
                        } else {
                            audioService.setPlaylist(currentPlaylist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }
                        // Playing waits for the connection because playTrack needs audioService.
                        if (autoSelectPending) {
                            playTrack(0);
                            autoSelectPending = false;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }
            };

    /**
     * Connection to the cache service. On connect it makes sure this screen's cache file is loaded
     * or queued, then starts a sync pass.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder iBinder) {
                    ServiceBinder binder = (ServiceBinder) iBinder;
                    Object service = binder.serviceRef.get();
                    audioCacheService = (AudioCacheService) service;
                    cacheBound = true;
                    AudioCacheService cacheService = audioCacheService;
                    if ("Radio61384_cache.dat".length() > 0) {
                        // A null or empty loadedFileName means no cache is loaded yet, so this
                        // activity's file is loaded directly.
                        if (cacheService.loadedFileName != null && cacheService.loadedFileName.length() != 0) {
                            // Switch to this activity's cache file once the current one is unloaded.
                            if (!"Radio61384_cache.dat".equals(cacheService.loadedFileName)) {
                                cacheService.pendingFileName = "Radio61384_cache.dat";
                                cacheService.saveCache(cacheService.loadedFileName);
                            } else {
                                cacheService.pendingFileName = "";
                            }
                        } else {
                            cacheService.loadCache("Radio61384_cache.dat");
                        }
                    }
                    // The sync pass needs both the cache service and a playlist; whichever of the
                    // two arrives last starts it.
                    startSyncTask();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // cacheStore is only ever cleared here.
                    cacheBound = false;
                    cacheStore = null;
                }
            };

    /**
     * Blinks the time view while playback is paused. startBlinking and stopBlinking post and
     * remove the timer's task on its handler. Each run shows or hides the view and flips blinkOn.
     */
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio61384.this.timeCurrentView != null) {
                if (blinkOn) {
                    Radio61384.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio61384.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position, then posts itself again after
     * 1000 ms while the service is playing. The first run that finds playback stopped doesn't post
     * again, which ends the chain. A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repeat goes on the seek bar's message queue when there is a seek
                        // bar, and on the time view's otherwise.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A download asked with autoplay plays its row of this screen's playlist; the load of this
     * screen's cache file runs the sync pass over the loaded entries.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        /**
         * DOWNLOADED extras give the source URI and an AUTOPLAY flag. LOADED is only acted on when
         * its FILENAME extra names this screen's cache file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app343892.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FROM_URI");
                if (intent.getBooleanExtra("com.mivorio.dev137436.app343892.extra.AUTOPLAY", false) && (currentPlaylist != null)) {
                    // The first row whose URI equals the downloaded URI exactly, case included, is
                    // played. Rows after it are not checked.
                    for (int index = 0; index < currentPlaylist.size(); index++) {
                        if (currentPlaylist.getItem(index).uri.equals(uri)) {
                            playTrack(index);
                            break;
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app343892.AudioCache.broadcast.LOADED".equals(action)
                    && "Radio61384_cache.dat".equals(intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FILENAME"))) {
                // A pass still running checks the map as it was before the load.
                if (syncTask != null) {
                    syncTask.cancel(true);
                    syncTask = null;
                }
                // A fresh pass checks the entries that have just been loaded.
                startSyncTask();
            }
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts. Every broadcast is ignored unless
     * the service holds this screen's playlist, so a screen whose list isn't playing keeps its own
     * display.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev137436.app343892.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev137436.app343892.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for a name that isn't a constant, so the STATE extra
                    // must hold one of PlaybackState's names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // A new track is loading: its title is shown, the pause button shown,
                        // blinking stopped and the time put back to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                        }
                        break;

                        // The title is blanked on stop unless it is the no_track text. For example
                        // "Song A" becomes empty, while the no_track message stays.
                        case Stopped: {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null) {
                                if (statusText.equals(getString(R.string.no_track)) == false) {
                                    setTrackTitle("");
                                }
                            }
                        }
                        break;

                        // updatePlaybackUi also restarts the one-second progress updates.
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;

                        // Pause shows the play button and blinks the time until Playing, Preparing
                        // or Stopped stops it.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                        }
                        break;
                        default: {
                        }
                        break;
                    }
                    // The whole list is redrawn so that rows show the new state of the current
                    // track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app343892.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app343892.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app343892.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev137436.app343892.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.NOW_PLAYING_TEXT");
                    // A null or empty text shows the no_track string. With the service stopped,
                    // any other text is replaced by an empty title unless the title already reads
                    // no_track or is null. For example: stopped, title "Song A", new text "Song B"
                    // gives an empty title.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (statusText.equals(getString(R.string.no_track)) == false) {
                                        nowPlaying = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev137436.app343892.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app343892.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.ERROR_MESSAGE");
                    // Only a non-null ERROR_MESSAGE replaces the title.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app343892.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app343892.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's answers. A load or an expand installs the manager's current
     * playlist; a failed load starts an expand; a failed expand stops the refresh spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before currentPlaylist is replaced, so it compares the service's list
                // with the old playlist. It is true when the service has no list or was playing
                // this screen's earlier list.
                boolean audioServiceAwaitingStart =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().matches(currentPlaylist)));
                // Repeat is reset to OFF; the playback order comes from the stored preference or
                // its fallbacks.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getPlaybackOrder();
                Playlist list = Radio61384_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // The manager's list may be null, in which case nothing changes for this
                    // answer.
                    currentPlaylist = list;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playbackOrder = shuffleMode;
                    // The service's list is synced first so that the current track index carries
                    // over. The adapter shows the new list next, and the loaded list is then
                    // written back through the manager.
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    savePlaylist();
                    // A service that had no list, or had this screen's earlier list, is handed the
                    // new one directly.
                    if (audioServiceAwaitingStart) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist within the age limit, so it is rebuilt from the bundled
                // assets.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServiceAwaitingStart =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().matches(currentPlaylist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getPlaybackOrder();
                Playlist list = Radio61384_PlaylistManager.getCurrentPlaylist();
                // The expanded list is applied as after a load, but not saved here, because
                // expandPlaylist already asked the manager to save after expanding.
                if (list != null) {
                    currentPlaylist = list;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playbackOrder = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    if (audioServiceAwaitingStart) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Enum.valueOf throws for a STATUS that isn't a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;

                        default: {
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that lines up cache entries with the files on disk and with the audio
     * service's state, row by row. It reads the activity's fields through radio on a worker thread
     * and returns true when any entry changed, so that onPostExecute redraws the list on the main
     * thread.
     */
    final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute; startSyncTask sets it to the activity.
         */
        Radio61384 radio;

        /**
         * A cancelled pass ends here instead of in onPostExecute, so the list is not redrawn.
         */
        @Override
        final protected void onCancelled() {}

        @Override
        final protected Boolean doInBackground(Void... params) {
            boolean trackListNeedsUpdate = false;
            // Nothing is checked unless both a playlist and the cache service are present; the
            // result then stays false.
            if ((radio.currentPlaylist == null) || (radio.audioCacheService == null)) {
                if (radio.currentPlaylist != null) {
                    AudioCacheService service = radio.audioCacheService;
                }
            } else {
                // Cached files count as reachable when external storage is mounted, read-only
                // included.
                boolean externalStorageAvailable = false;
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorageAvailable = true;
                }
                // The network is checked once per pass, not per row.
                boolean networkAvailable =
                        NetworkUtils.isNetworkAvailable();
                AudioService audioService = radio.audioService;
                if (audioService != null) {
                    AudioItem currentItem;
                    // Playing states are only given to rows when the service holds this playlist.
                    // Otherwise an empty item stands in as current.
                    boolean isCurrentPlaylist =
                            radio.currentPlaylist.matches(radio.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = radio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = radio.currentPlaylist.size();
                    // The loop also ends when the task is cancelled, so a stale pass stops at the
                    // next row.
                    for (int index = 0; (index < count) && (isCancelled() == false); index++) {
                        AudioItem audioItem = radio.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = false;
                            // Rows are matched with the current track by normalized URI, ignoring
                            // case.
                            if ((currentItem != null) && (audioItem.uri != null) && (currentItem.uri != null)) {
                                isCurrent = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }
                            // Rows unknown to the cache are skipped here, but can still get a
                            // playing state below.
                            if (radio.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                boolean missingItem;
                                // An entry marked cached counts as missing when storage is
                                // unavailable or when its file, from getPath, doesn't exist. An
                                // entry not marked cached is never missing. Example: cached,
                                // storage mounted, no file gives missing.
                                if (cacheItem.isCached == false) {
                                    missingItem = false;
                                } else if (externalStorageAvailable == false) {
                                    missingItem = true;
                                } else if ((radio.audioCacheService == null) ||
                                        (uri == null) || (uri.length() <= 0) ||
                                        (new File(radio.audioCacheService.getPath(uri)).exists() == false)) {
                                    missingItem = true;
                                } else {
                                    missingItem = false;
                                }
                                if (missingItem) {
                                    // putBoolean(uri, false) marks the entry as not cached, so the
                                    // row stops offering the local copy.
                                    radio.audioCacheService.putBoolean(uri, false);
                                    trackListNeedsUpdate = true;
                                }
                                CacheItem.CacheItemType cacheItemType = cacheItem.state;
                                // Queued entries start downloading once the network is up, but
                                // only for downloadable items that are not live streams.
                                if ((networkAvailable) &&
                                        (cacheItemType == CacheItem.CacheItemType.QUEUED)) {
                                    if ((audioItem.isDownloadable()) &&
                                            (audioItem.streamType.isLive() == false)) {
                                        radio.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheItemType == CacheItem.CacheItemType.PLAYING) ||
                                        (cacheItemType == CacheItem.CacheItemType.STREAMING)) {
                                    if ((isCurrentPlaylist == false) ||
                                            (isCurrent == false)) {
                                        radio.audioCacheService.putWithType(uri, CacheItem.CacheItemType.STOPPED);
                                        trackListNeedsUpdate = true;
                                    }
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while paused; a stopped service leaves the entry as it is.
                            if (isCurrentPlaylist &&
                                    (isCurrent)) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.putWithType(uri, CacheItem.CacheItemType.STREAMING);
                                        trackListNeedsUpdate = true;
                                    } else {
                                        radio.audioCacheService.putWithType(uri, CacheItem.CacheItemType.PLAYING);
                                        trackListNeedsUpdate = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.putWithType(uri, CacheItem.CacheItemType.PAUSED);
                                    trackListNeedsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the missing-file check runs; play states stay
                    // untouched.
                    int count = radio.currentPlaylist.size();
                    for (int index = 0; (index < count) && (isCancelled() == false); index++) {
                        AudioItem audioItem = radio.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (radio.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                boolean missingItem;
                                if (cacheItem.isCached == false) {
                                    missingItem = false;
                                } else if (externalStorageAvailable == false) {
                                    missingItem = true;
                                } else if ((radio.audioCacheService == null) ||
                                        (uri == null) || (uri.length() <= 0) ||
                                        (new File(radio.audioCacheService.getPath(uri)).exists() == false)) {
                                    missingItem = true;
                                } else {
                                    missingItem = false;
                                }
                                if (missingItem) {
                                    radio.audioCacheService.putBoolean(uri, false);
                                    trackListNeedsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(trackListNeedsUpdate);
        }

        /**
         * Runs on the main thread. The list is redrawn only when the pass wasn't cancelled,
         * changed an entry and the list view still exists.
         */
        @Override
        final protected void onPostExecute(Boolean trackListNeedsUpdate) {
            if ((isCancelled() == false) &&
                    (trackListNeedsUpdate) &&
                    (radio.recyclerView != null)) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Builds the share text for an item as "title (album, artist, year)", skipping absent parts,
     * and adds the URI when the item says it should be shared. For example title "Song", artist
     * "Band", year "1999" and no album give "Song (Band, 1999)". With no title the URI is used, or
     * "" when there is none. The result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem currentItem) {
        String nowPlayingText = "";
        if (currentItem != null) {
            nowPlayingText = currentItem.title;
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The brackets are added only when at least one of album, artist or year is
                // present; commas go only between parts that exist.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The URI follows after a single space.
                if (currentItem.shouldShareUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else {
                nowPlayingText = currentItem.uri;
                if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                    nowPlayingText = currentItem.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a ringtone, notification sound or alarm sound (types 1 to 3) from a row, after making
     * sure external storage can be written. Without the permission it asks, with an explanation
     * dialog first when the system asks for one, using the type as the request code;
     * onRequestPermissionsResult then finishes the job. With the permission it sets the sound at
     * once.
     */
    private void setSoundWithPermission(int ringtoneType, int itemPosition) {
        pendingPermissionType = ringtoneType;
        pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, 1 to 3, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.
                                                requestPermissions(
                                                        Radio61384.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing or dismissing the explanation drops the pending
                                        // request.
                                        pendingPermissionType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.
                        requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                ringtoneType);
            }
        } else {
            // Request types 1-3 stand for ringtone, notification sound and alarm sound.
            switch (ringtoneType) {
                case 1:
                    setSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request is done, so nothing stays pending.
            pendingPermissionType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * The manager accepts a stored playlist no older than maxAgeMillis. Callers pass DAY_IN_MILLIS,
     * which is 24 hours, or 0. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.action.LOAD", null, this, Radio61384_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.FILENAME", "Radio61384_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The playlist file name is the same one that savePlaylist and expandPlaylist use.
        this.startService(intent);
    }

    /**
     * Final step of the track info flow, called with the fetched source. It clears the fetch state
     * and then, on the main thread, closes progress dialog 3, fills the section texts and opens
     * info dialog 2, whose onPrepareDialog shows them.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackSource trackSource) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null source, or one identical to TrackSource.empty(), gives only the item
                    // title and no station text.
                    if ((trackSource == null) || (trackSource == TrackSource.empty())) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is placed under the item title after two line
                        // breaks, for example "Station", blank line, "Song".
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackSource.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackSource.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = "";
                        // Station text has five lines: online or offline from a non-zero status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast += trackSource.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackSource.currentListeners, trackSource.uniqueListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackSource.peakListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackSource.maxListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackSource.bitrate);
                    }
                    // A file has no station section. Artist, album and year come from a file's
                    // tags; a stream has none, so onPrepareDialog hides those sections. The scroll
                    // position is reset so a new dialog opens at the top.
                    if (audioItem.streamType.isLive() == false) {
                        trackInfoShoutcast = "";
                    }
                    // With a non-null source these come from it even when it is the empty source;
                    // only a null source gives empty strings.
                    trackInfoArtist = (trackSource != null) ? trackSource.artist : "";
                    trackInfoAlbum = (trackSource != null) ? trackSource.album : "";
                    trackInfoYear = (trackSource != null) ? trackSource.year : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog(2) goes through onCreateDialog; every call then goes
                    // through onPrepareDialog, which fills the sections.
                    showDialog(2);
                    isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a playback order to the screen's list and to the service's list, then stores it
     * under PLAYLIST_MODE, which getPlaybackOrder reads first. A null or empty message shows no
     * toast, as from the options menu.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.playbackOrder = shuffleMode;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app343892.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a later getPlaybackOrder sees the new value.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a repeat mode through the service and to the screen's list, then stores it under
     * REPEAT_MODE, which the repeat indicator reads to find the next mode in its cycle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app343892.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code; the cancel
     * listener handles dismissal without a button.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener positiveListener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener);
        builder.setNegativeButton(android.R.string.cancel, positiveListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows and play hides only when playing is asked for and the service holds
     * this playlist; otherwise play shows and pause hides. Buttons are looked up lazily and
     * skipped when absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlaylistPlaying()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. A null URI gives false. Example:
     * lastBadHtml null and uri "x" gives true.
     */
    private boolean isHtmlChanged(String uri) {
        boolean htmlChanged = false;
        if ((uri != null) && (uri.equals(lastBadHtml) == false)) {
            htmlChanged = true;
        }
        return htmlChanged;
    }

    /**
     * Before a sound can be set, sends the user to the system screen where this app may be allowed
     * to change system settings, under request code 50. OK returns without clearing the pending
     * request so that onActivityResult can carry it on.
     */
    private void requestWriteSettingsPermission(int requestType, int itemPosition) {
        pendingPermissionType = requestType;
        pendingItemPosition = itemPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app's package.
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app343892"));
                                startActivityForResult(writeSettingsIntent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Hands a new playlist to the audio service while keeping its place. When the service's list
     * differs from currentPlaylist, the new list must match the service's list or nothing happens;
     * the service's current track is then looked up in the new list and its index set there. The
     * playback state is copied over and the service gets the new list.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist sourceList = audioService.getPlaylist();
            if (sourceList != null) {
                Playlist.prepare();
                boolean equal;
                // The same object is equal at once; otherwise the ten fields are compared one by
                // one with IntEquality.equal.
                if (currentPlaylist == sourceList) {
                    equal = true;
                } else if (currentPlaylist != null) {
                    if ((IntEquality.equal(sourceList.path, currentPlaylist.path)) &&
                            (IntEquality.equal(sourceList.name, currentPlaylist.name)) &&
                            (IntEquality.equal(sourceList.source, currentPlaylist.source)) &&
                            (IntEquality.equal(sourceList.audioFolder, currentPlaylist.audioFolder)) &&
                            (IntEquality.equal(sourceList.playbackOrder, currentPlaylist.playbackOrder)) &&
                            (IntEquality.equal(sourceList.mode, currentPlaylist.mode)) &&
                            (IntEquality.equal(sourceList.repeatMode, currentPlaylist.repeatMode)) &&
                            (IntEquality.equal(sourceList.options, currentPlaylist.options)) &&
                            (IntEquality.equal(sourceList.items, currentPlaylist.items)) &&
                            (IntEquality.equal(sourceList.key, currentPlaylist.key))) {
                        equal = true;
                    } else {
                        equal = false;
                    }
                } else {
                    equal = false;
                }
                if (equal == false) {
                    // The service is busy with a different playlist, so it keeps its own and is
                    // not handed this one.
                    if (sourceList.matches(playlist) == false) {
                        return;
                    }
                    // Find the service's current track in the new playlist, first by item, then by URI.
                    int currentTrackIndex = sourceList.getCurrentIndex();
                    // The stored index is kept only if it still points at the service's current
                    // track; otherwise the track is searched for.
                    if ((currentTrackIndex == -1) ||
                            (AudioItem.isSameTrack(sourceList.getItem(currentTrackIndex),
                                    audioService.getCurrentItem()) == false)) {
                        currentTrackIndex = -1;
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            if (playlist.items != null) {
                                int count = playlist.items.size();
                                for (int index = 0; index < count; index++) {
                                    // A match with equals is tried first, then the URI ignoring
                                    // case; the first hit wins.
                                    if (trackItem.equals(playlist.items.get(index))) {
                                        currentTrackIndex = index;
                                        break;
                                    }
                                }
                            }
                            if (currentTrackIndex == -1) {
                                String trackUri = trackItem.uri;
                                if ((playlist.items != null) && (trackUri != null)) {
                                    int count = playlist.items.size();
                                    for (int index = 0; index < count; index++) {
                                        if (trackUri.equalsIgnoreCase(playlist.items.get(index).uri)) {
                                            currentTrackIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A track not found leaves -1, which isValidIndex rejects, so the new list
                    // keeps its own index.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // savePreferences later stores this state under "playerState".
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colours the control icons and the title and time texts. A text colour of -1 means the colour
     * is read from the toolbar theme attribute, when the theme has one. The accent colour is
     * derived from the theme with the text colour as fallback.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        int toolbarThemeStyleId;
        if (toolbarTextColor == -1) {
            toolbarThemeStyleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeStyleId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeStyleId));
            }
        } else {
            textColor = toolbarTextColor;
        }
        accentColor = textColor;
        toolbarThemeStyleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeStyleId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeStyleId), textColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that storage is mounted, that a playlist exists, that the row is valid and
     * that it is not a live stream, then starts SetRingtoneService with the item, the playlist's
     * audio folder and the RingtoneManager type. Each failed check shows its own long toast.
     */
    private void setSound(int itemPosition, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(itemPosition)) {
                    audioItem = currentPlaylist.getItem(itemPosition);
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean allowSetSound = true;
                        // A ringtone is refused on a device with no phone radio; notification and
                        // alarm sounds still go through.
                        if (hasPhoneService() == false) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                allowSetSound = false;
                            }
                        }
                        if (allowSetSound) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app343892.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev137436.app343892.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
                            intent.putExtra("com.mivorio.dev137436.app343892.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use and left alone if the layout lacks it.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Plays a row. The index is set on the screen's list first, the item is read from the
     * adapter's list, the service gets this playlist and a play intent with TRACK_INDEX. Nothing
     * starts when there is no adapter item or no service.
     */
    private void playTrack(int position) {
        AudioItem audioItem = null;
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (adapter.playlist != null) ? adapter.playlist.getItem(position) : null;
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app343892.extra.TRACK_INDEX", position);
            this.startService(intent);
            trackTitleView = null;
            // When not bound yet, binding with the play intent brings the connection, and
            // onServiceConnected refreshes the controls.
            if (serviceBound == false) {
                serviceBindRequested = true;
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so the title survives
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are named; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    @Override
    public void onItemClicked(int position) {
        // Negative positions, such as a missing adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            String eventName = Radio61384.buildEventName();
            String screenName = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries its action in the group id and the row position in the item id;
     * onContextItemSelected reads both back. The track info entry needs a non-null item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onContextMenuRequested(ContextMenu menu, int position) {
        if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(position))) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasPhoneService())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Gives "radio_event": "Radio" in lower case plus "_event".
     */
    private static String buildEventName() {
        String prefix = "Radio";
        String eventName = prefix.toLowerCase();
        return eventName += "_event";
    }

    /**
     * Rebuilds the playlist from the bundled assets: builds a fresh list, makes it the manager's
     * current playlist, then asks the manager to expand it from the track resource arrays and save
     * it. The answer comes back as PLAYLIST_EXPANDED or an ERROR status, either of which stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio61384_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Radio61384/radio_playlist_343892_137436_61384";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = this.getClass().getName();
        // The list is stored before startService so the manager finds it when the EXPAND intent
        // arrives.
        Radio61384_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.FILES_RES_ID", R.array.Radio61384_track_files);
        intent.putExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio61384_track_titles);
        intent.putExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio61384_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio61384_track_types);
        intent.putExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.FILENAME", "Radio61384_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows currentPlaylist, creating the adapter with this activity as context and both listeners
     * the first time, or swapping in the list afterwards. The stored "listIndex" row is scrolled
     * to, any pending first-track play is decided and a sync pass started.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, currentPlaylist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoSelectPending && (currentPlaylist != null) && (audioService != null)) {
                boolean same = currentPlaylist.matches(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                boolean paused = audioService.isPaused();
                // Track 0 is played when the service is stopped, or paused on another playlist. A
                // service paused on this list keeps its place.
                if (stopped || (paused && !same)) {
                    playTrack(0);
                }
                autoSelectPending = false;
            }
            startSyncTask();
        }
    }

    /**
     * Runs PlaylistSyncTask once the list is shown and the cache service is bound, unless a pass
     * is still running.
     */
    private void startSyncTask() {
        if (cacheBound && (audioCacheService != null) && (currentPlaylist != null) &&
                ((syncTask == null) || (syncTask.getStatus() == AsyncTask.Status.FINISHED))) {
            syncTask = new PlaylistSyncTask();
            syncTask.radio = this;
            syncTask.execute();
        }
    }

    /**
     * Order comes from the PLAYLIST_MODE preference, then the screen's list, then the service,
     * then SEQUENTIAL. Enum.valueOf throws if the stored text isn't an order name.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        String storedOrder = getSharedPreferences("com.mivorio.dev137436.app343892.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder shuffleMode = (storedOrder != null) ? Playlist.PlaybackOrder.valueOf(storedOrder) : null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.playbackOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaybackOrder();
            } else {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
     * and current index of the screen's list.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whether or not audio is playing; most UI
     * updates use it as their gate.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null)
                && (currentPlaylist != null)
                && (currentPlaylist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M every app may write system settings, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio. Without a TelephonyManager the answer
     * stays true.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasPhoneService = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneService;
    }

    /**
     * With the refresh item present a ProgressBar replaces its icon. Otherwise the request is
     * remembered, and onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * The pending request is cleared too, so a menu built later shows no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        showRefreshProgress = false;
    }

    /**
     * Removes the timer's pending task and leaves the time view visible. Nothing happens while the
     * time view hasn't been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            RepeatingTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps a second call from posting the task twice; the first run comes after
     * the timer's interval.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            RepeatingTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Refreshes the title, time, progress updates and buttons, but only while the service holds
     * this playlist. An inactive service shows "0:00". The title is only set when the cached view
     * was cleared, as playTrack and onStop do.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        if (timeCurrentView != null) {
                            // The first progress update comes after one second and keeps posting
                            // while playing.
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager's current playlist is set first so that the SAVE intent writes this list to the
     * shared file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.action.SAVE", null, this, Radio61384_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app343892.PlaylistManager.extra.FILENAME", "Radio61384_playlist.json");
        Radio61384_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        this.startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio61384_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the static checker with this activity and the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the app may now write settings, the pending sound request goes on through the storage
     * permission check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingItemPosition != -1)) {
                    setSoundWithPermission(pendingPermissionType, pendingItemPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop send
     * intents to the audio service. Previous and next go to the service when it holds this list,
     * and otherwise just move the list's own position and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of the screen's list is played, or 0 without a list.
                    intent.putExtra("com.mivorio.dev137436.app343892.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app343892.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    String eventName = Radio61384.buildEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio61384.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio61384.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL switches back to SEQUENTIAL; SEQUENTIAL switches
                // to SHUFFLE.
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The stored mode, OFF when unset, moves one step along OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF. For example ONE_TRACK becomes ALL_TRACKS.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev137436.app343892.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id picks the action. An id of -1 and any
     * unknown group go to the superclass; every known group counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemPosition = item.getItemId();
        if (itemPosition != -1) {
            boolean apply;
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification sound or alarm sound. Write-settings
                // access is asked for first, and the storage permission follows in
                // setSoundWithPermission.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemPosition);
                        } else {
                            requestWriteSettingsPermission(1, itemPosition);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemPosition);
                        } else {
                            requestWriteSettingsPermission(2, itemPosition);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemPosition);
                        } else {
                            requestWriteSettingsPermission(3, itemPosition);
                        }
                    }
                    break;

                // Shares the row's formatted text, or the screen name when the text is empty,
                // through ACTION_SEND.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemPosition);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityNames.getName(this, Radio61384.this.activityIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;

                // Remembers the row and opens progress dialog 3, whose onPrepareDialog starts the
                // fetch.
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemPosition);
                        if (audioItem != null) {
                            audioItem.streamType.isLive();
                            trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;

                // Downloads the row for playback: through the bound cache service with its last
                // flag set, or through a DOWNLOAD intent with AUTOPLAY true. The DOWNLOADED
                // broadcast then plays it. Live streams and items that can't be downloaded are
                // skipped.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemPosition);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (audioItem.streamType.isLive() == false) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent intent =
                                                new Intent("com.mivorio.dev137436.app343892.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev137436.app343892.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev137436.app343892.extra.AUTOPLAY", true);
                                        this.startService(intent);
                                    }
                                    String eventName = Radio61384.buildEventName();
                                    String screenName = getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                // Same as group 11 but with autoplay off, so the file is only stored.
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemPosition);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (audioItem.streamType.isLive() == false) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent intent =
                                                new Intent("com.mivorio.dev137436.app343892.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev137436.app343892.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev137436.app343892.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Sends CANCEL to FileDownloader for the row's URI, only while the cache map says
                // that entry is DOWNLOADING.
                case 13:
                    if ((currentPlaylist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = currentPlaylist.getItem(itemPosition);
                        if (audioItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String uri = audioItem.uri;
                            if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheItemType state = cacheService.cacheMap.getType(uri);
                                if (state != CacheItem.CacheItemType.QUEUED && state == CacheItem.CacheItemType.DOWNLOADING) {
                                    Intent intent = new Intent("com.mivorio.dev137436.app343892.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.mivorio.dev137436.app343892.extra.FROM_URI", uri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(itemPosition);
                    String eventName = Radio61384.buildEventName();
                    String screenName = getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(itemPosition);
                    eventName = Radio61384.buildEventName();
                    screenName = getActivityTitleForAnalytics();
                    break;

                // Pause and stop only act when the row is the current track of the list the
                // service is playing.
                case 16:
                    apply = false;
                    if ((audioService != null) && (currentPlaylist != null)) {
                        apply = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemPosition);
                    }
                    if (apply) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case 17:
                    apply = false;
                    if ((audioService != null) && (currentPlaylist != null)) {
                        apply = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemPosition);
                    }
                    if (apply) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                // Resets the saved position of the row to 0 under its item key, and also clears
                // the service's position when the row is playing. The list is redrawn when
                // something was reset.
                case 18: {
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean cacheUpdated;
                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.clearPosition();
                            if (audioCacheService != null) {
                                audioCacheService.putInt(currentPlaylist.getItemKey(itemPosition), 0);
                            }
                            cacheUpdated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(currentPlaylist.getItemKey(itemPosition), 0);
                            cacheUpdated = true;
                        } else {
                            cacheUpdated = false;
                        }
                        if (cacheUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the cached copy, through the bound cache service or through a DELETE
                // intent when it isn't bound.
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app343892.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app343892.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the controls and list, restores the saved dialog, title and menu state, then either
     * asks the manager to load the playlist or builds it straight from the assets. Binding and
     * receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio61384_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated controls keep the ids from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The index is the first entry that, prefixed with the package name and a dot, equals this
        // class's full name.
        if (activityIndex == -1) {
            String[] activityClassNamesArray = this.getParentClassNamesArray();
            String activityClassNameFq = this.getClass().getName();
            String packagePrefix = this.getPackageName() + '.';
            activityIndex = -1;
            for (int i = 0, size = activityClassNamesArray.length; i < size; i++) {
                if (activityClassNameFq.equals(packagePrefix + activityClassNamesArray[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }
        // True when a fetch was running or the info dialog was open when the old screen was saved.
        boolean pendingTrackInfoTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfoTask = (trackInfoItem != null);
            if (pendingTrackInfoTask || showingTrackInfo) {
                pendingTrackInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoSelectPending = false;
        // If the manager isn't loading already, an expandable playlist is loaded from storage, no
        // older than a day, or at any age (0) when track info was pending. Otherwise the list is
        // built from the assets and shown at once.
        if (Radio61384_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable == true) {
                needRefreshAction = true;
                startPlaylistLoad(((showingTrackInfo == false) && (pendingTrackInfoTask == false)) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Radio61384/radio_playlist_343892_137436_61384";
                expander = expander.applyPreferences(this);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playbackOrder = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = this.getClass().getName();
                currentPlaylist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is still working: only the menu flags are set again, and the spinner is
            // started if it is expanding. Its answer arrives through the receiver that onStart
            // registers.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Radio61384_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        PlaybackSettings.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress shown while info
     * is fetched. Each is created once and reused until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            }
            break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and drops the dialog, so the
                // next request builds it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is removed unless showShareAction is set. The refresh item stays only when
     * needRefreshAction is set, and a spinner asked for before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The fetch is cancelled and the service reference dropped, so later callbacks skip service
     * work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        stopBlinking();
    }

    /**
     * Share sends the service's now-playing text, excluding the no_track text, with the URI when
     * wanted. Without an active service it sends the text of the list's current item; with no text
     * at all it sends the screen name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && (currentItem.shouldShareUri())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    text = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityNames.getName(this, Radio61384.this.activityIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
            }
            break;

            // The scroll position is saved before the list is rebuilt, so refreshAdapter can
            // scroll back to it.
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();
                String eventName = Radio61384.buildEventName();
                String screenName = getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(
                        Playlist.PlaybackOrder.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The first visible row and playback state are written each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * For dialog 2, shows each of the five sections (artist, album, year, station, description)
     * with heading, divider and text when its value is non-empty, and hides all three otherwise.
     * For dialog 3, starts the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live items fetch station data with DownloadListener when isHtmlChanged says so, and
            // otherwise show empty info. Asset files read their tags from an AssetFileDescriptor;
            // other files use RemoteMetadataTask. Each listener calls showTrackInfo.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.streamType.isLive()) {
                    boolean htmlChanged = isHtmlChanged(audioItem.uri);
                    if (htmlChanged) {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackSource info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        DownloadListener downloadTask = new DownloadListener(listener);
                        trackInfoTask = downloadTask;
                        downloadTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackSource.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(TrackSource info) {
                            showTrackInfo(audioItem, info);
                        }
                    };
                    if (audioItem.isAsset()) {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                        trackInfoTask = metadataTask;
                        try {
                            String trackUri = audioItem.uri;
                            String assetFolder = (currentPlaylist != null) ? currentPlaylist.audioFolder : null;
                            if ((assetFolder != null) && ("".equals(assetFolder) == false)) {
                                // The playlist's audio folder is put before the asset name, for
                                // example "music" and "a.mp3" give "music/a.mp3".
                                trackUri = assetFolder + "/" + trackUri;
                            }
                            AssetFileDescriptor fd = this.getAssets().openFd(trackUri);
                            metadataTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, TrackSource.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Without an item the progress dialog is removed, by a post so it happens after
                // this prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission. A grant sets the matching sound for
     * the pending row, and the pending request is cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemPosition = -1;
    }

    /**
     * On return to the screen an expandable playlist is brought up to date: an EXPANDED status
     * re-expands it, a SAVED status loads it with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            PlaybackSettings.reset();
            PlaylistStatus status = Radio61384_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll is read from the live view only while the info dialog is open; otherwise
     * no offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already pending, binds the
     * cache service, and registers the four receivers. Each receiver is registered only when its
     * field is null, so a second onStart doesn't register it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);
        if (serviceBound == false) {
            if (serviceBindRequested == false) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev137436.app343892.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app343892.extra.PLAYER_TYPE", 3);
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (cacheBound == false) {
            Intent intent = new Intent("com.mivorio.dev137436.app343892.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's return, true once the bind is accepted, before the
            // connection arrives.
            cacheBound = this.bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app343892.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app343892.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app343892.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app343892.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app343892.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app343892.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app343892.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app343892.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app343892.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app343892.Radio61384.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Controls are refreshed straight away in case the service was already connected.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync pass,
     * unbinds both services, unregisters the receivers and drops cached views, undoing onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (Radio61384_PlaylistManager.isSaving(this) == false) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding is needed even when only a bind was requested, because bindService was already
        // called.
        if (serviceBound || serviceBindRequested) {
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            this.unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            this.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' colour alone; the text colour goes to
     * applyToolbarTheme, where -1 means the colour is read from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicLayout = findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout provides the music_controls stub, the recycler and the ad area
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

}
