/*
 * Stand-in for the shrunk name "android.support.v4.view.g" under which the screens call the support
 * library's MenuItemCompat (support-compat 28.0.0) to show and clear the refresh item's progress
 * action view.
 */
package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev540689.app539132.R;

public final class g {

    private g() {
    }

    /** MenuItemCompat.setActionView(item, null): the item shows its icon again. */
    public static MenuItem a(MenuItem item) {
        return MenuItemCompat.setActionView(item, null);
    }

    /** MenuItemCompat.setActionView(item, layout): the item shows a spinning progress bar. */
    public static MenuItem b(MenuItem item) {
        return MenuItemCompat.setActionView(item, R.layout.actionbar_indeterminate_progress);
    }
}
