package com.mivorio.dev137436.app343892;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad hook. No ad network is part of this app: nothing is loaded into the
 * ad layout and the other calls have nothing to refresh or reset.
 */
public final class PlaybackSettings {

	private PlaybackSettings() {}

	public static void loadAd(Activity activity, LinearLayout adLayout) {}

	public static void activityStopped(Activity activity) {}

	public static void update() {}

	public static void reset() {}
}
