/*
 * Starts an animation on a view when run, holding the view only weakly so the queued runnable
 * never keeps it alive, and skipping the start once the view is collected or GONE, or the
 * animation is null.
 */
package com.mivorio.dev137436.app343892;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	private final WeakReference<View> viewRef;
	private final Animation animation;
		
	public AnimationStarter(View view, Animation animation) {
		viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}
	
	@Override
	public final void run() {
		final View view = viewRef.get();
		
		if (view != null && animation != null && view.getVisibility() != View.GONE) {
			view.startAnimation(animation);
		}
	}
}
