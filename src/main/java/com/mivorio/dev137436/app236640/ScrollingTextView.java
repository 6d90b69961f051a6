package com.mivorio.dev137436.app236640;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that always reports being focused so that marquee scrolling keeps running.
 */
public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context) {
		super(context);
	}

	/**
	 * Marquee only runs while the view is focused, so reporting focus keeps the text scrolling
	 * even beside other focused views.
	 */
	@Override
	public boolean isFocused() {
		// always be in focus. won't scroll otherwise.
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// never let it lose focus. won't scroll otherwise.
		if (focused) {
			// Only gaining focus is passed on; losing focus is dropped so the marquee does not
			// stop.
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// never let it lose focus. won't scroll otherwise.
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
