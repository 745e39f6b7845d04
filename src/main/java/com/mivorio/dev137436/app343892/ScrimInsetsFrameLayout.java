/*
 * A frame layout that paints a scrim drawable over the window-inset strips reported through
 * fitSystemWindows, on top of its children. Its own drawing stays off until insets arrive and a
 * drawable exists. The drawable is linked to the view only while the view is attached.
 */
package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
  private Drawable scrimDrawable;
  private Rect scrimBounds = new Rect();
  private Rect systemInsets;
  private InsetsCallback insetsCallback;

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    readAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    readAttributes(context, attrs, defStyleAttr);
  }

  /**
   * Takes the first attribute of the styleable as the scrim, which may be null.
   * setWillNotDraw(true) skips this view's draw until fitSystemWindows turns it back on.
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
   * super.draw runs first so the scrim lies over the children, and translating by the scroll
   * offset keeps the strips at the visible edges.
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

      // For a 1080 by 1920 view with insets top 63, bottom 126 and sides 0, the top strip is
      // 0,0,1080,63, the bottom strip is 0,1794,1080,1920, and both side strips have zero width;
      // side strips span only between top and bottom, so corners are painted once.
      scrimBounds.set(0, height - systemInsets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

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
   * Keeps a copy of the insets, enables drawing only when a scrim exists, and schedules a redraw
   * on the next animation frame. super is not called, so no padding is applied, and returning true
   * reports the insets as consumed.
   */
  @Override
  protected boolean fitSystemWindows(Rect insets) {
    systemInsets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);

    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    return true;
  }

  /**
   * The callback lets the drawable's own invalidations redraw this view; it is cleared on detach
   * so the drawable no longer refers to a view that has left the window.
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
