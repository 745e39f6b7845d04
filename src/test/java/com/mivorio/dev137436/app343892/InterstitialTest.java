/*
 * Tests drive an InterstitialHelperBase subclass whose availability and state are plain fields,
 * checking when show runs the action it is given and how the helper's receiver records a Paused
 * item. The first test steps one Ad through each state and counts runs of a single Runnable
 * against running totals. The second sends STATE_CHANGED broadcasts to the application and idles
 * the main looper so the registered receiver handles them, then reads the helper's static
 * awaitingItem and currentItem fields directly.
 */
package com.mivorio.dev137436.app343892;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** InterstitialHelperBase's pending action and its Paused-item receiver. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	/** Stand-in ad for the tests (no ad network is part of this app): a settable state. */
	static final class Ad extends InterstitialHelperBase {
		/**
		 * getState returns this value, and the test sets it to an InterstitialState constant
		 * before each show call.
		 */
		int state;
		/**
		 * Answers both isAvailable and canShow, so false leaves show unable to display the ad.
		 */
		boolean showable;
		@Override protected boolean isAvailable(Activity activity) { return showable; }
		@Override protected boolean canShow(Activity activity) { return showable; }
		@Override protected boolean isShowing() { return false; }
		@Override protected int getState() { return state; }
		@Override protected void load() {}
	}

	/**
	 * Counts calls of action; each step of the test may add at most one run to the total asserted
	 * after it.
	 */
	private int runs;
	private final Runnable action = new Runnable() {
		@Override public void run() { runs++; }
	};

	@Test
	public void pendingActionRunsOnceInItsState() {
		Ad ad = new Ad();
		ad.state = InterstitialState.ON_CLOSED;
		// With showable false, show returns false, and the action has already run once by the
		// following assertion.
		assertFalse(ad.show(null, action));
		assertEquals("can't show: at once", 1, runs);

		ad.showable = true;
		ad.state = InterstitialState.BEFORE_SHOW;
		ad.show(null, action);
		ad.state = InterstitialState.AFTER_SHOW;
		ad.show(null, action);
		assertEquals("before or after showing: at once, once", 3, runs);

		// In ON_CLOSED the action waits: onDismissed leaves the count at 3, and of two onClosed
		// calls only the first runs it, giving 4.
		ad.state = InterstitialState.ON_CLOSED;
		ad.show(null, action);
		ad.onDismissed();
		assertEquals("dismissed is not closed", 3, runs);
		ad.onClosed();
		ad.onClosed();
		assertEquals(4, runs);

		// ON_CLOSED_OR_DISMISSED lets onDismissed run the action, and the onClosed after it adds
		// nothing, so the count moves from 4 to 5.
		ad.state = InterstitialState.ON_CLOSED_OR_DISMISSED;
		ad.show(null, action);
		ad.onDismissed();
		ad.onClosed();
		assertEquals(5, runs);
	}

	/**
	 * Sends a Paused state with an AudioItem titled by title, then idles the main looper so the
	 * receiver has handled it before the caller checks.
	 */
	private static void paused(Context app, String title) {
		app.sendBroadcast(new Intent("com.mivorio.dev137436.app343892.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.mivorio.dev137436.app343892.extra.STATE", "Paused")
				.putExtra("com.mivorio.dev137436.app343892.extra.CURRENT_ITEM", new AudioItem(title, "", title + ".mp3", AudioItem.StreamType.REMOTE)));
		Host.idle();
	}

	@Test
	public void receiverKeepsTheFirstPausedItemAfterTheRequest() {
		Context app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		// Two register calls must leave one receiver, and two unregister calls none, so a repeated
		// call has no further effect.
		InterstitialHelperBase.register(app);
		InterstitialHelperBase.register(app);
		assertEquals(1, shadowApp.getRegisteredReceivers().size());

		// With awaitingItem set, the first Paused item is kept and the flag cleared, so the Second
		// broadcast leaves currentItem unchanged.
		InterstitialHelperBase.awaitingItem = true;
		paused(app, "First");
		paused(app, "Second");
		assertEquals("First", InterstitialHelperBase.currentItem.title);
		assertFalse(InterstitialHelperBase.awaitingItem);

		InterstitialHelperBase.unregister(app);
		InterstitialHelperBase.unregister(app);
		assertEquals(0, shadowApp.getRegisteredReceivers().size());
	}
}
