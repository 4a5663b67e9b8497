/*
 * Makes a TextView act as permanently focused: focus queries always answer yes and focus losses
 * never reach TextView.
 */
package net.rendavo.cheikhabdelhamidkichk;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused, so that a marquee keeps
 * scrolling its text.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * TextView checks isFocused when deciding whether to run its marquee, so always answering true
     * keeps it running without real focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains are passed on; a loss, if forwarded, would make TextView stop the
        // marquee.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Same rule for window focus: losing it is ignored, so the marquee keeps running.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
