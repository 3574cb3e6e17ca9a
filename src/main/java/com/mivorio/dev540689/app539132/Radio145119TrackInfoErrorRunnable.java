package com.mivorio.dev540689.app539132;

import android.widget.Toast;

/** Displays a toast message when track info could not be loaded */
final class Radio145119TrackInfoErrorRunnable implements Runnable {
    final Radio145119 owner;

    Radio145119TrackInfoErrorRunnable(Radio145119 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is closed first. Toast.makeText needs a Looper thread, normally the UI thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
