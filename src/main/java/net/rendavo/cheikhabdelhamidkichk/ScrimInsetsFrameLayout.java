/*
 * Draws a drawable from the insetForeground attribute on top of the children, in four strips along
 * the system-window insets. fitSystemWindows stores a copy of the insets, turns drawing on only
 * when a drawable exists, and schedules a redraw. draw then paints the strips after the children.
 * The drawable is given this view as its callback only while attached.
 */
package net.rendavo.cheikhabdelhamidkichk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout which draws a scrim drawable over the provided
 * system windows insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Reused for every strip, so draw allocates no Rect per frame.
     */
    private Rect scrimBounds = new Rect();
    private Drawable scrimDrawable;
    private Rect insets;
    private InsetsCallback insetsCallback;
    public interface InsetsCallback {
    }
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) return;

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing stays off until fitSystemWindows supplies insets, so draw is skipped until then.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is drawn after super.draw, so it lies over the children.
        super.draw(canvas);
        
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }
    
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied because the caller owns the Rect it passes.
        this.insets = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        // Returning true marks the insets as handled by this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // As the drawable's callback, this view is invalidated when an animated or changing
            // drawable redraws itself; the callback is cleared on detach.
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
}
