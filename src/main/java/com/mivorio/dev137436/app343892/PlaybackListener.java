package com.mivorio.dev137436.app343892;

/**
 * Receives audio focus changes. canDuck tells whether playback may go on at a lower volume.
 */
public interface PlaybackListener {
    void onStateChanged(boolean canDuck);
    void onFinished();
}
