/*
 * Defers one action around an interstitial's lifecycle: show stores a Runnable and runs it at once
 * when the subclass reports BEFORE_SHOW, when showing is refused, or when the state is AFTER_SHOW.
 * Otherwise it leaves the action for onClosed or onDismissed, as getState allows. Each run is
 * followed by PlaybackSettings.update(). Separately, static members register one receiver for
 * playback STATE_CHANGED broadcasts, which stores the current item on a Paused state while
 * awaitingItem is set.
 */
package com.mivorio.dev137436.app343892;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	
	boolean enabled = true;

	protected abstract boolean isAvailable(Activity activityContext);
	protected abstract boolean canShow(Activity activityContext);
	protected abstract boolean isShowing();
	protected abstract int getState();
	protected abstract void load();
	
	protected void onShown() {}

	protected final void onClosed() {
		// onClosed runs the action for ON_CLOSED or ON_CLOSED_OR_DISMISSED, while onDismissed runs
		// it only for ON_CLOSED_OR_DISMISSED.
		if (getState() == InterstitialState.ON_CLOSED || getState() == InterstitialState.ON_CLOSED_OR_DISMISSED) {
			runPendingAction();
		}
		PlaybackSettings.update();
	}
	
	protected final void onDismissed() {
		if (getState() == InterstitialState.ON_CLOSED_OR_DISMISSED) {
			runPendingAction();
		}
		PlaybackSettings.update();
	}
	
	/**
	 * Holds at most one action, and a second show before it runs replaces the first.
	 */
	private Runnable pendingAction;
	
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Cleared after running, so whichever path reaches it first runs the action once and
			// later paths find null.
			pendingAction = null;
		}
	}
	
	/**
	 * Returns canShow even when the action has already run because of BEFORE_SHOW or AFTER_SHOW.
	 */
	public final boolean show(Activity activityContext, Runnable runnable) {
		pendingAction = runnable;
		if (getState() == InterstitialState.BEFORE_SHOW) {
			runPendingAction();
			PlaybackSettings.update();
		}
		boolean canShow = canShow(activityContext);
		// we're not available, just complete the action (if there was one)
		if (!canShow || getState() == InterstitialState.AFTER_SHOW) {
			runPendingAction();
			PlaybackSettings.update();
		}
		return canShow;
	}
	
 	static boolean loaded;
	static boolean awaitingItem;
	static AudioItem currentItem;
	static Context appContext;
	private static AudioServiceReceiver stateReceiver;
	
	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.mivorio.dev137436.app343892.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.STATE");
				// valueOf throws if the STATE extra is null or names no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Paused:
						if (awaitingItem) {
							currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app343892.extra.CURRENT_ITEM");	
							awaitingItem = false;
						}
						break;
					default:
						break;
				}
			}
		}
		
	}
	
	static void register(Context context) {
		// Repeated calls register only one receiver.
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app343892.broadcast.STATE_CHANGED");
			filter.addCategory("android.intent.category.DEFAULT");			
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);			
		}
	}

	static void unregister(Context context) {
	    if (stateReceiver != null) {
	    	try {
	    		context.unregisterReceiver(stateReceiver);
	    	} catch (IllegalArgumentException e) {
		        e.printStackTrace();	        	
	        }   
	    	// Cleared even if unregistering threw, so register can install a receiver again.
	    	stateReceiver = null;
	    }
	}
	
}
