/*
 * An audio service for soundboard clips that turns intent actions into playback commands on its
 * AudioService base. onStartCommand matches the intent's action against the action strings and
 * calls the matching play, pause, skip, stop, rewind, URL or conditional method. Five getters
 * expose action strings to the base class through overrides. Once the player is prepared, the
 * state becomes Playing, a notification shows the title with a playing suffix, and listeners are
 * notified. Audio focus is requested as transient with ducking allowed, and the paused, stopped,
 * reset, progress, track and completion hooks do nothing here.
 */
package com.mivorio.dev137436.app343892;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Actions accepted by onStartCommand; URL and the two conditional actions have no getter in
     * this class.
     */
    private static final String PLAY_ACTION = "com.mivorio.dev137436.app343892.soundboard.action.PLAY";
    private static final String PAUSE_ACTION = "com.mivorio.dev137436.app343892.soundboard.action.PAUSE";
    private static final String STOP_ACTION = "com.mivorio.dev137436.app343892.soundboard.action.STOP";
    private static final String REWIND_ACTION = "com.mivorio.dev137436.app343892.soundboard.action.REWIND";
    private static final String SKIP_ACTION = "com.mivorio.dev137436.app343892.soundboard.action.SKIP";
    private static final String URL_ACTION = "com.mivorio.dev137436.app343892.soundboard.action.URL";
    private static final String PAUSE_IF_PLAYING_ACTION = "com.mivorio.dev137436.app343892.soundboard.action.PAUSE_IF_PLAYING";
    private static final String PLAY_IF_PAUSED_ACTION = "com.mivorio.dev137436.app343892.soundboard.action.PLAY_IF_PAUSED";

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY tells the system not
        // to recreate the service after killing it while no start commands are pending.
        if (intent != null) {
            String action = intent.getAction();
            if (PLAY_ACTION.equals(action)) {
                play(intent);
            } else if (PAUSE_ACTION.equals(action)) {
                // Passes true to the base pause.
                pause(true);
            } else if (SKIP_ACTION.equals(action)) {
                skip();
            } else if (STOP_ACTION.equals(action)) {
                stop();
            } else if (REWIND_ACTION.equals(action)) {
                rewind();
            } else if (URL_ACTION.equals(action)) {
                playUrl(intent);
            } else if (PAUSE_IF_PLAYING_ACTION.equals(action)) {
                pauseIfPlaying();
            } else if (PLAY_IF_PAUSED_ACTION.equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // For a title T, the notification reads T followed by the audio_notification_playing text
        // in parentheses.
        String playingMessage = " (" + getString(R.string.audio_notification_playing) + ")";
        showNotification(getTitle() + playingMessage);
        notifyStateChanged();
    }

    @Override
    final int getMode() {
        return 1;
    }

    @Override
    final int getSecondaryMode() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return PLAY_ACTION;
    }
    @Override
    public final String getPauseAction() {
        return PAUSE_ACTION;
    }
    @Override
    public final String getStopAction() {
        return STOP_ACTION;
    }
    @Override
    public final String getSkipAction() {
        return SKIP_ACTION;
    }

    @Override
    public final String getRewindAction() {
        return REWIND_ACTION;
    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackReset() {

    }

    @Override
    final void refreshState() {
        // Requests focus only when the state is not already Focused, and sets Focused only if the
        // handler grants the request; a null handler leaves the state unchanged.
        if (focusState != FocusState.Focused) {
            if (focusHandler != null && focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final void play(Intent intent) {
        // If we were already playing, play from the start.
        if (playbackState == PlaybackState.Playing && capabilities != null && capabilities.supports(PlayerCapabilities.Capability.SEEK_TO)) {
            capabilities.seekTo( 0);
        }

        super.play(intent);
    }

    @Override
    protected final void onTrackProgress(String downloadGUID, long totalSize) {
    }

    @Override
    protected final void onTrackChanged(String source) {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }
}
