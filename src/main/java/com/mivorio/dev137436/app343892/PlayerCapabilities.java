package com.mivorio.dev137436.app343892;

/**
 * What the player of an AudioService can do with the track it holds right now.
 */
public final class PlayerCapabilities {

    public enum Capability { SEEK_TO }

    private final AudioService service;

    PlayerCapabilities(AudioService service) {
        this.service = service;
    }

    /** Seeking needs a prepared track (playing or paused) that is not a live stream. */
    public boolean supports(Capability capability) {
        AudioItem item = service.getCurrentItem();
        return (capability == Capability.SEEK_TO) && (service.isPlaying() || service.isPaused())
                && (item != null) && !item.streamType.isLive();
    }

    public void seekTo(int millis) {
        service.seekTo(millis);
    }
}
