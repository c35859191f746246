package com.elnovan.tokyo;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that acts as if it is always focused, so marquee text scrolls without real focus.
 */
public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
    	// Always reports focus so that the text keeps scrolling
		return true;
	}

	/**
	 * Dropping focus losses keeps TextView from stopping the marquee.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    	// Only focus gains are passed on
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
    	// Only window focus gains are passed on
		if (focused)
			super.onWindowFocusChanged(focused);
	}

}
