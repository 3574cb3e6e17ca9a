/*
 * A TextView that always reports itself as focused and forwards focus changes to TextView only
 * when focus is gained, so focus-driven behavior does not stop when focus moves elsewhere.
 */
package com.mivorio.dev540689.app539132;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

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

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // Losing focus is not passed on, so TextView never reacts to the loss, and isFocused keeps
        // returning true.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused)
            super.onWindowFocusChanged(focused);
    }

    // Always reports focus so the text keeps scrolling
    @Override
    public boolean isFocused() {
        return true;
    }

}
