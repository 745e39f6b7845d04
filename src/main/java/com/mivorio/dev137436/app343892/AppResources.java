package com.mivorio.dev137436.app343892;

/**
 * Attribute arrays for obtainStyledAttributes. Each holds one attribute from res/values/attrs.xml,
 * so the views read it at index 0.
 */
public final class AppResources {
    public static final class Styleable {
        /** The animation duration, an int. */
        public static final int[] SlidingPanel = { R.attr.slideDuration };
        /** The tint, a colour or a colour-state list. */
        public static final int[] TintableImageView = { R.attr.tintColor };
        /** The scrim drawable; the Linear and Relative scrim layouts read it too. */
        public static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };
    }
}
