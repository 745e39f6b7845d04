/*
 * A relative layout that draws a scrim drawable over the window-inset strips, above its children.
 * Its own drawing is off until insets arrive and a drawable is set, and the drawable is linked to
 * the view only while the view is attached.
 */
package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
  private Drawable scrimDrawable;
  private Rect scrimBounds = new Rect();
  private Rect systemInsets;
  private InsetsCallback insetsCallback;

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    readAttributes(context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    readAttributes(context, attrs, defStyleAttr);
  }

  /**
   * Reads the first styleable attribute as the possibly null scrim, and disables this view's draw
   * until fitSystemWindows turns it on again.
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
   * The scrim is painted after super.draw so it covers the children, and the scroll translation
   * pins the strips to the visible edges.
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

      scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // For a width of 1080 and a right inset of 48, the right strip runs from x 1032 to 1080,
      // between the bottom of the top strip and the top of the bottom strip.
      scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height -
          systemInsets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(restoreCount);
    }
  }

  /**
   * Copies the insets, enables drawing only when a scrim exists, and posts a redraw for the next
   * animation frame. super is not called, so no padding is set, and the true result reports the
   * insets as consumed.
   */
  @Override
  protected boolean fitSystemWindows(Rect insets) {
    systemInsets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);

    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    return true;
  }

  /**
   * The callback makes drawable invalidations redraw this view; it is removed on detach so the
   * drawable drops its reference to the view.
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
    this.insetsCallback = insetsCallback;
  }

  public interface InsetsCallback {
  }
}
