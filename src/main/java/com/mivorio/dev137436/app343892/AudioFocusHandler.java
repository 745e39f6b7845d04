/*
 * Requests audio focus for the music stream, registering itself as the focus listener, and
 * translates the system's later focus changes into calls on a PlaybackListener.
 */
package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
	AudioManager audioManager;
	PlaybackListener callback;
	
	public AudioFocusHandler(Context context, PlaybackListener callback) {
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		this.callback = callback;
	}

	/**
	 * Returns true only when the request is granted at once; any other result gives false.
	 * durationHint takes one of the AudioManager AUDIOFOCUS_GAIN constants.
	 */
	public final boolean requestFocus(int durationHint) {
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint));
	}
	
	@Override
	public final void onAudioFocusChange(int focusChange) {
		if (callback != null) {
			// A ducking loss passes true, a transient or permanent loss passes false, and
			// regaining focus calls onFinished; other codes, such as the transient gain variants,
			// are ignored.
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					callback.onStateChanged(true);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS:
					callback.onStateChanged(false);
					break;
				case AudioManager.AUDIOFOCUS_GAIN:
					callback.onFinished();
					break;
				default:
					break;
			}
		}		
	}
}
