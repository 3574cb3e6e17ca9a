/*
 * Stand-in for the shrunk name "android.support.v4.content.a_2" under which a screen calls the
 * support library's ContextCompat (support-compat 28.0.0) for a permission check.
 */
package android.support.v4.content;

import android.content.Context;

public final class a_2 {

    private a_2() {
    }

    /** ContextCompat.checkSelfPermission: PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
