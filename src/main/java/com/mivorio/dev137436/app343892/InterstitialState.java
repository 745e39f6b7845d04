package com.mivorio.dev137436.app343892;

/**
 * The states InterstitialHelperBase.getState answers, which decide when a pending action runs.
 */
public final class InterstitialState {
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int ON_CLOSED = 2;
	public static final int ON_CLOSED_OR_DISMISSED = 3;

	private InterstitialState() {}
}
