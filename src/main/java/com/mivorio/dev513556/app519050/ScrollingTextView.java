/*
 * Keeps a TextView acting as if it always had focus: isFocused always returns true, and focus-loss
 * events for the view and its window are dropped before they reach TextView.
 */
package com.mivorio.dev513556.app519050;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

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
        // always report being focused, so that the text keeps scrolling
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        // Only gaining focus is forwarded; a loss never reaches TextView, so whatever it does on
        // losing focus does not run.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // Same rule for window focus: the window losing focus is not passed on.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
