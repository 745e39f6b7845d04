package com.mivorio.dev137436.app343892;

/**
 * Receives playback updates. isPlaying gives the new state.
 */
public interface PlaybackListener {
    void onStateChanged(boolean isPlaying);
    void onFinished();
}
