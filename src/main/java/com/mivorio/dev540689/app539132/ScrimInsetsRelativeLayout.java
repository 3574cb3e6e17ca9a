/*
 * Keeps the insets last passed to fitSystemWindows and, once the normal draw pass is done, paints
 * the styled scrim drawable in four bands along those edges. Drawing is disabled until insets
 * arrive with a drawable present. The drawable's callback is attached and detached with the
 * window.
 */
package com.mivorio.dev540689.app539132;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Simple subclass of {@link android.widget.RelativeLayout} that draws a scrim drawable over the
 * insets passed to {@link #fitSystemWindows(android.graphics.Rect)}.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        readAttributes(context, attributeSet, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        // Index 0 of the ScrimInsetsFrameLayout styleable holds the scrim drawable, which stays
        // null if it is not set. The TypedArray is recycled once it has been read.
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(0);
        a.recycle();

        // Drawing starts switched off, so the framework may skip this view's own drawing until
        // fitSystemWindows enables it for a non-null drawable.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The Rect is copied because the caller may reuse its object. Returning true consumes the
        // insets, so child views get none.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null) {
            if (scrimDrawable != null) {
                int saveCount = canvas.save();
                // Offsetting by the scroll position keeps the bands on the visible edges.
                // restoreToCount drops the offset.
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

                canvas.restoreToCount(saveCount);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the drawable invalidate this view. It is removed on detach so the
            // drawable no longer holds the view.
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

    public static interface InsetsCallback {
    }
}
