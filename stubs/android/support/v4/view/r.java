/*
 * Stand-in for the shrunk name "android.support.v4.view.r" under which the ScrimInsets views call
 * the support library's ViewCompat (support-compat 28.0.0).
 */
package android.support.v4.view;

import android.view.View;

public final class r {

    private r() {
    }

    /** ViewCompat.postInvalidateOnAnimation: redraw on the next animation frame. */
    public static void c(View view) {
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
