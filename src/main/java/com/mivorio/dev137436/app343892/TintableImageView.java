/*
 * An ImageView that tints its image with a color filter, taking the color from a ColorStateList
 * for the view's current drawable state and blending with SRC_IN. The list comes from the first
 * TintableImageView styled attribute when the view is inflated from XML, or from bindTint, which
 * replaces it with a single color. drawableStateChanged reapplies the filter when the list varies
 * by state, so colors for states such as pressed follow the view.
 */
package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context) {
        super(context);
        tintMode = PorterDuff.Mode.SRC_IN;
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (this.tintList != null) {
            // Uses color 0 when no state in the list matches the current drawable state.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, AppResources.Styleable.TintableImageView, defStyleAttr, 0);
                // A nonzero resource id is resolved through AppCompatResources. Otherwise the
                // attribute value is read directly, for example an inline color.
                int colorResId = a.getResourceId(0, 0);
                if(colorResId != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, colorResId);
                } else {
                    this.tintList = a.getColorStateList(0);
                }

                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    public static void bindTint(TintableImageView view, ObservableInt observable) {
        int color = observable.get();

        // valueOf makes a list with one color for every state, so later state changes give the
        // same color.
        ColorStateList tintList = ColorStateList.valueOf(color);
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        view.tintList = tintList;
        view.tintMode = mode;

        if (tintList != null) {
            view.setColorFilter(tintList.getColorForState(view.getDrawableState(), 0), mode);
            // Forces a redraw so the new filter shows at once.
            view.invalidate();
        } else {
            view.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Reapplies only for stateful lists, because a single-color list gives the same filter in
        // every state.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
