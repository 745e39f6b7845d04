/*
 * A WebView that acts as a nested-scrolling child. Each NestedScrollingChild method is delegated
 * to a NestedScrollingChildHelper for touch-type scrolling. onTouchEvent offers each vertical drag
 * to the parent before and after the WebView's own share. It also tracks how far the parent has
 * moved this view in the window. That offset is applied to a copy of each event, so the WebView
 * sees steady coordinates during the gesture.
 */
package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
	public final static String TAG = NestedScrollWebView.class.getSimpleName();	
	/**
	 * The previous touch y, corrected by parent movement; each move's delta is measured from it.
	 */
	private int lastTouchY;
	/**
	 * The total window offset that parents have applied during the current gesture; it is reset on
	 * ACTION_DOWN.
	 */
	private int nestedOffsetY;
	private NestedScrollingChildHelper childHelper;	
	/**
	 * These are reused out-arrays for the helper, and only index 1 (vertical) is read.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] consumed = new int[2];
	
	public NestedScrollWebView(Context context, AttributeSet attrs)
    {
		super(context, attrs);
		init();
    }
	
	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
		super(context, attrs, defStyleAttr);
		init();
    }
	
	private void init()
    {
        // The helper must exist before setNestedScrollingEnabled, because that override forwards
        // to it.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }
	
	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
	{
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY)
	{
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
	{
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
	{
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,	offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent()
	{
		return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean isNestedScrollingEnabled()
	{
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// This copy, shifted by the nested offsets, is what super gets; the original event stays
		// untouched.
		MotionEvent e = MotionEvent.obtain(event);
		
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			nestedOffsetY = 0;		
		int eventY = (int) event.getY();
		boolean handled = false;		
		e.offsetLocation(0, nestedOffsetY);
		
		switch (action)
		{
	        case MotionEvent.ACTION_DOWN:
	        	lastTouchY = eventY;
	        	startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
	        	handled = super.onTouchEvent(e);           
	            break;
	        case MotionEvent.ACTION_MOVE:	            
	            // A positive delta means the finger moved up. For example, lastTouchY 500 and
	            // eventY 470 give 30.
	            int deltaY = lastTouchY - eventY;
	            // NestedPreScroll
	            if (dispatchNestedPreScroll(0, deltaY, consumed, scrollOffset))
	            {
	            	// The parent used part of the delta first, so only the remainder is left for
	            	// this view.
	            	deltaY -= consumed[1];
	                e.offsetLocation(0, scrollOffset[1]);
	                nestedOffsetY += scrollOffset[1];
	            }			                
	            int oldY = getScrollY();
	            // The parent's movement is subtracted so that the next delta measures only the
	            // finger's motion.
	            lastTouchY = eventY - scrollOffset[1];
	            // Scrolling is clamped at the top only. With oldY 20 and deltaY -50, newScrollY is
	            // 0, dyConsumed is -20 and dyUnconsumed is -30, and that last amount goes to the
	            // parent.
	            int newScrollY = Math.max(0, oldY + deltaY);
	            int dyConsumed = newScrollY - oldY;
	            
	            int dyUnconsumed = deltaY - dyConsumed;
	            // NestedScroll
	            if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset))
	            {	                
	            	lastTouchY -= scrollOffset[1];
	                e.offsetLocation(0, scrollOffset[1]);
	                nestedOffsetY += scrollOffset[1];
	            }
	            
	            handled = super.onTouchEvent(e);
	            break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	        // Pointer changes also end the nested scroll, just like up and cancel.
	        case MotionEvent.ACTION_POINTER_DOWN:
	        case MotionEvent.ACTION_POINTER_UP:	            
	            stopNestedScroll();
	            handled = super.onTouchEvent(e);
	            break;
		}
		// The copy from obtain is recycled here; the caller's event is left alone.
		e.recycle();
		
		return handled;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled)
	{
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes)
	{
		return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	@Override
	public void stopNestedScroll()
	{
		childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}	
}
