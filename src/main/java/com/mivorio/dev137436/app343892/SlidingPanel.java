/*
 * A LinearLayout that reads an animation duration from its styled attributes, using 300 when the
 * attribute is absent, and loads a fade animation at construction. hideOnEndListener sets the view
 * GONE when an animation it is attached to ends. SavedState carries one int through a Parcel on
 * top of the base view state.
 */
package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    // Hides the panel once the animation has finished
    Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.SlidingPanel, 0, 0);
        // Index 0 of the SlidingPanel styleable; 300 applies when the attribute is unset.
        duration = a.getInt(0, 300);
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int savedValue;

        /**
         * Reads in the same order writeToParcel writes: the base state first, then savedValue.
         * Changing one order without the other corrupts the restored state.
         */
        private SavedState(Parcel in) {
            super(in);
            this.savedValue = in.readInt();
        }

        /**
         * Parcelable lookup point the framework uses to rebuild SavedState instances and arrays
         * from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedValue);
        }
    }
}
