/*
 * A TextView that always reports itself focused and ignores any loss of view or window focus, so
 * TextView behaviour that runs only while focused, such as a marquee, keeps running.
 */
package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super (context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView; losses are dropped so its focused handling is never
        // switched off.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus loss is likewise withheld from TextView.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
