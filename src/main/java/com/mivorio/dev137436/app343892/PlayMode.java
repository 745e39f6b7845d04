package com.mivorio.dev137436.app343892;

/**
 * The play modes the DEFAULT_PLAY_MODE preference offers; its stored values are these names.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
