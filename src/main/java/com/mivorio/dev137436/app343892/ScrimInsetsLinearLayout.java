/*
 * A linear layout that draws a scrim drawable over the window-inset strips on top of its children,
 * reading the same styleable as the frame variant. Drawing stays off until insets arrive and a
 * drawable exists, and the drawable is linked to the view only while the view is attached.
 */
package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
  private Drawable scrimDrawable;
  private Rect scrimBounds = new Rect();
  private Rect systemInsets;
  private InsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    readAttributes(context, attrs, defStyleAttr);
  }

  /**
   * The first styleable attribute becomes the scrim, which may be null, and setWillNotDraw(true)
   * keeps draw from running until fitSystemWindows enables it.
   */
  private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.ScrimInsetsFrameLayout,
        defStyleAttr, 0);
    if (a != null) {
      scrimDrawable = a.getDrawable(0);
      a.recycle();

      setWillNotDraw(true);
    }
  }

  /**
   * Children are drawn first and the scrim goes over them, with the canvas shifted by the scroll
   * offset so the strips stay at the visible edges.
   */
  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();
    if (systemInsets != null && scrimDrawable != null) {
      int restoreCount = canvas.save();
      canvas.translate(getScrollX(), getScrollY());

      scrimBounds.set(0, 0, width, systemInsets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      scrimBounds.set(0, height - systemInsets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // With a height of 1920, a top inset of 63, a bottom inset of 126 and a left inset of 48,
      // the left strip is 0,63,48,1794; side strips stop at the top and bottom strips so no corner
      // is painted twice.
      scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height -
          systemInsets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(restoreCount);
    }
  }

  /**
   * Stores a copy of the insets, allows drawing only if a scrim exists, and posts a redraw for the
   * next animation frame. Because super is not called, no padding is applied, and returning true
   * marks the insets consumed.
   */
  @Override
  protected boolean fitSystemWindows(Rect insets) {
    systemInsets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);

    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    return true;
  }

  /**
   * Attaching links the drawable so its invalidations redraw this view, and detaching unlinks it
   * so the drawable no longer holds the view.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (scrimDrawable != null) {
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback =
        insetsCallback;
  }

  public interface InsetsCallback {
  }
}
