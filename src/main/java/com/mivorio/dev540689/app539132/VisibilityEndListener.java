package com.mivorio.dev540689.app539132;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Listener for when an animated action completes, to update the View's visibility.
 * Uses a weak reference to avoid memory leaks on Views.
 */
final class VisibilityEndListener implements Animation.AnimationListener {
    final WeakReference<View> viewRef;
    /**
     * Always GONE, so the view ends hidden and takes no layout space.
     */
    final int targetVisibility = View.GONE;

    public VisibilityEndListener(View view) {
        viewRef = new WeakReference<View>(view);
    }

    @Override
    public final void onAnimationStart(Animation animation) {}

    @Override
    public final void onAnimationEnd(Animation animation) {
        View view = viewRef.get();
        // The view may have been collected before the animation ends; then nothing happens.
        if (view != null) {
            // alter the visibility to its desired state
            view.setVisibility(targetVisibility);
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {}
}
