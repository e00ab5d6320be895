/*
 * TextView that always reports itself as focused, so focus-dependent TextView behavior, such as a
 * marquee, continues without real focus.
 */
package com.torroren.naraseehagatha;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
  public ScrollingTextView(final Context context) {
    super(context);
  }

  public ScrollingTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean isFocused() {
      // Always reports focus, whatever the actual focus state is.
      return true;
  }

  @Override
  protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
      // Only gains of focus are passed on; losses are swallowed.
      if (focused)
          super.onFocusChanged( focused , direction, previouslyFocusedRect);
  }

  @Override
  public void onWindowFocusChanged(final boolean focused) {
      // Window focus is handled the same way, passing on only gains.
      if (focused)
          super.onWindowFocusChanged(focused);
  }

}
