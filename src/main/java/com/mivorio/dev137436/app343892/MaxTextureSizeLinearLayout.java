/*
 * Draws once to record the hardware canvas's maximum bitmap width and height in the static
 * BitmapLimits fields, then stops taking part in drawing.
 */
package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so drawing must be enabled for the size check to
        // run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Software canvases and older API levels leave BitmapLimits unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated())
        {
            BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth(); 
            BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // After the first pass onDraw is skipped, so the limits are read only once per view.
        setWillNotDraw(true);
    }       
}
