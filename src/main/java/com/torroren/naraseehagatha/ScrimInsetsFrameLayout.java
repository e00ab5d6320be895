/*
 * Frame layout that paints a drawable over the system-window inset strips, on top of its children.
 * fitSystemWindows stores a copy of the insets, turns drawing on when a scrim exists and schedules
 * a redraw. draw then paints the four strips after the normal content. The scrim's callback is
 * linked to the view only while it is attached to a window.
 */
package com.torroren.naraseehagatha;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout which fits through system windows and draws a customizable "scrim"
 * (colored translucent overlay) at the specified insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
  
  private Drawable scrim;
  private Rect insets;
  /**
   * One Rect is reused for every strip, so draw allocates nothing per frame.
   */
  private Rect scrimBounds = new Rect();
  private OnInsetsCallback insetsCallback;

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs, defStyle);
  }

  /**
   * Reads the scrim drawable, the styleable's insetForeground. Drawing stays off until
   * fitSystemWindows turns it on when a scrim exists.
   */
  private void readAttributes(Context context, AttributeSet attrs,
                              int defStyle) {
    final TypedArray a = context.obtainStyledAttributes(
        attrs,
        R.styleable.ScrimInsetsFrameLayout,
        defStyle, 0
    );
    if (a == null) {
      return;
    }
    scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    a.recycle();
    // Drawing stays off until fitSystemWindows supplies the insets.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    final int width = getWidth();
    final int height = getHeight();
    if (insets != null && scrim != null) {
      final int sc = canvas.save();
      // Translating by the scroll offset keeps the strips fixed to the visible area while the
      // content scrolls.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      scrimBounds.set(0, 0, width, insets.top);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      // Bottom
      scrimBounds.set(0, height - insets.bottom, width, height);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      // Left
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      // Right
      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // The insets are copied so the stored value does not depend on the caller's Rect; returning
    // true marks the insets as consumed.
    this.insets = new Rect(insets);
    setWillNotDraw(scrim == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrim != null) {
      // With this view as the callback, invalidations from the drawable redraw this view;
      // detaching clears the callback.
      scrim.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrim != null) {
      scrim.setCallback(null);
    }
  }

  public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public static interface OnInsetsCallback {
  }
}
