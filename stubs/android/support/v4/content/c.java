/*
 * Stand-in for the shrunk name "android.support.v4.content.c" under which the playlist managers
 * call the support library's LocalBroadcastManager (localbroadcastmanager 28.0.0).
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public final class c {

    private final LocalBroadcastManager manager;

    private c(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    /** LocalBroadcastManager.getInstance(context). */
    public static c a(Context context) {
        return new c(LocalBroadcastManager.getInstance(context));
    }

    /** LocalBroadcastManager.sendBroadcast(intent): true when a receiver matched. */
    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
