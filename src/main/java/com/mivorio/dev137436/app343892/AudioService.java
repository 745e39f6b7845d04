package com.mivorio.dev137436.app343892;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with one MediaPlayer. Clients bind it (ServiceBinder) to read its
 * state and hand it a playlist, and send it the play / pause / stop / rewind / skip actions. Every
 * change is broadcast (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, POSITION_CHANGED,
 * ERROR), and the playlist's playbackState is kept in step so its rows show the right marker.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, PlaybackListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    private static final String ACTION_PREFIX = "com.mivorio.dev137436.app343892.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app343892.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app343892.extra.";
    private static final String NOTIFICATION_CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 1;
    // The volume while another app may speak over us (a duck loss of focus).
    private static final float DUCK_VOLUME = 0.1f;

    /** The type reported in PLAYER_TYPE; the client that hands over a playlist sets it. */
    public int playerType;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusHandler focusHandler;
    PlayerCapabilities capabilities;
    MediaPlayer player;

    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean autoPlay;
    // Set when a loss of focus paused us, so the gain of focus plays again; a user's pause clears it.
    private boolean resumeOnFocusGain;

    @Override
    public void onCreate() {
        super.onCreate();
        focusHandler = new AudioFocusHandler(this, this);
        capabilities = new PlayerCapabilities(this);
        playerType = getMode();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        cancelNotification();
        focusHandler.audioManager.abandonAudioFocus(focusHandler);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (getSkipAction().equals(action)) {
                skip();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    /** Goes to the previous track. */
    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    /** Goes to the next track. */
    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    /**
     * The player type for playlist tracks and, below, for a single URL. A plain AudioService has
     * no type of its own: it keeps the one its client set in playerType.
     */
    int getMode() {
        return playerType;
    }

    int getSecondaryMode() {
        return playerType;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A list that holds the track being played gets that track as its current one. With auto-play
     * on, a playlist handed over while nothing plays starts at its current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (isActive() && (playlist != null) && !AudioItem.isSameTrack(playlist.getCurrentItem(), currentItem)) {
            for (int index = 0; index < playlist.size(); index++) {
                if (AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
                    playlist.setCurrentIndex(index);
                    break;
                }
            }
        }
        syncPlaylistState();
        if (autoPlay && (playlist != null) && (playlist.size() > 0) && !isActive()) {
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                playlist.setCurrentIndex(0);
            }
            playItem(playlist.getCurrentItem());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return (playlist != null) ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /** The item the player holds (or last held); null before anything was played. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current item's title, its URI when it has none, "" without an item. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
    }

    String getTitle() {
        return getNowPlayingText();
    }

    /** The position in milliseconds, -1 when the player holds no prepared track. */
    public int getPosition() {
        return ((player != null) && (isPlaying() || isPaused())) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    /** True when the current track comes over the network rather than from the app. */
    public boolean isStreaming() {
        return isActive() && streaming;
    }

    /** Puts the current track back to its start. */
    public void clearPosition() {
        if (capabilities.supports(PlayerCapabilities.Capability.SEEK_TO)) {
            capabilities.seekTo(0);
        }
    }

    void seekTo(int millis) {
        player.seekTo(millis);
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
        broadcast(intent);
    }

    /**
     * Plays the TRACK_INDEX track of the playlist (its current track, or the first, without a valid
     * index). The track the player already holds goes on: a paused one resumes.
     */
    void play(Intent intent) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", getMode());
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (isActive() && AudioItem.isSameTrack(item, currentItem)) {
            if (isPaused()) {
                resume();
            }
        } else {
            playItem(item);
        }
    }

    /** Plays the intent's data URI, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", getSecondaryMode());
            playItem(new AudioItem(null, null, url, AudioItem.StreamType.REMOTE));
        }
    }

    /** byUser: the user paused, so a later gain of audio focus does not play again. */
    void pause(boolean byUser) {
        if (isPlaying()) {
            resumeOnFocusGain = !byUser;
            setPlaybackState(PlaybackState.Paused);
            notifyStateChanged();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void stop() {
        if (isActive()) {
            setPlaybackState(PlaybackState.Stopped);
            notifyStateChanged();
        }
        stopSelf();
    }

    /** The previous track of the playlist. */
    void rewind() {
        if ((playlist != null) && playlist.previous()) {
            playItem(playlist.getCurrentItem());
        }
    }

    /** The next track of the playlist; past the last one without repeat nothing changes. */
    void skip() {
        if ((playlist != null) && playlist.next(Playlist.AdvanceMode.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * Loads the item into the player: an asset from the playlist's audio folder, anything else
     * from its URI. It plays once prepared (onPrepared).
     */
    private void playItem(AudioItem item) {
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnBufferingUpdateListener(this);
        } else {
            player.reset();
            onPlaybackReset();
        }
        currentItem = item;
        streaming = false;
        try {
            if (item.isAsset()) {
                String path = item.uri;
                if ((playlist != null) && (playlist.audioFolder != null) && (playlist.audioFolder.length() > 0)) {
                    path = playlist.audioFolder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                String scheme = Uri.parse(item.uri).getScheme();
                streaming = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            showError((e.getMessage() != null) ? e.getMessage() : e.toString());
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        onTrackChanged(item.uri);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);
        notifyStateChanged();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        resume();
    }

    private void resume() {
        setPlaybackState(PlaybackState.Playing);
        showNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyStateChanged();
    }

    /** A track that ended goes on by the playlist's repeat mode and order, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        if ((playlist != null) && AudioItem.isSameTrack(playlist.getCurrentItem(), currentItem)
                && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        showError(getString(R.string.audio_error_code, what, extra));
        return true;
    }

    /** Buffering of a streamed track: its URI and the percent buffered. */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (currentItem != null) {
            onTrackProgress(currentItem.uri, percent);
        }
    }

    /** Stops, then reports the message: the screen shows it in place of the title. */
    private void showError(String message) {
        setPlaybackState(PlaybackState.Stopped);
        notifyStateChanged();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_error_playing, getNowPlayingText(), message));
        broadcast(intent);
    }

    /** Brings the player to the state and keeps the playlist's state in step. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        syncPlaylistState();
        switch (state) {
            case Playing:
                refreshState();
                float volume = (focusState == FocusState.NoFocusCanDuck) ? DUCK_VOLUME : 1.0f;
                player.setVolume(volume, volume);
                player.start();
                break;
            case Paused:
                player.pause();
                cancelNotification();
                onPlaybackPaused();
                break;
            case Stopped:
                if (player != null) {
                    player.reset();
                    onPlaybackReset();
                }
                cancelNotification();
                focusHandler.audioManager.abandonAudioFocus(focusHandler);
                focusState = FocusState.NoFocusNoDuck;
                onPlaybackStopped();
                break;
            default:
                break;
        }
    }

    /** The playlist's current track shows the player's state; any other track is stopped. */
    private void syncPlaylistState() {
        if (playlist != null) {
            playlist.playbackState = AudioItem.isSameTrack(playlist.getCurrentItem(), currentItem)
                    ? playbackState : PlaybackState.Stopped;
        }
    }

    /** Asks for audio focus for playing, unless it is held. */
    void refreshState() {
        if (focusState != FocusState.Focused) {
            if (focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                focusState = FocusState.Focused;
            }
        }
    }

    /** Focus lost: a duck loss plays on quietly, any other loss pauses until focus comes back. */
    @Override
    public void onStateChanged(boolean canDuck) {
        if (canDuck) {
            focusState = FocusState.NoFocusCanDuck;
            if (isPlaying()) {
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        } else {
            focusState = FocusState.NoFocusNoDuck;
            pause(false);
        }
    }

    /** Focus gained: full volume, and what the loss paused plays again. */
    @Override
    public void onFinished() {
        focusState = FocusState.Focused;
        if (isPlaying()) {
            player.setVolume(1.0f, 1.0f);
        } else if (isPaused() && resumeOnFocusGain) {
            resume();
        }
    }

    void showNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_play_circle_outline_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    void notifyStateChanged() {
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", playbackState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /** Hooks for subclasses, called as the player moves. */
    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    /** The player dropped its track (a new track comes, or playback stopped). */
    protected void onPlaybackReset() {
    }

    /** A track ended by itself. */
    protected void onPlaybackCompleted() {
    }

    /** A new track is loading from source. */
    protected void onTrackChanged(String source) {
    }

    /** A streamed track's buffering: its URI and the percent buffered. */
    protected void onTrackProgress(String downloadGUID, long totalSize) {
    }
}
