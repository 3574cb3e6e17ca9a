/*
 * Closes dialog 3 on a Radio145014 screen and shows a long toast saying track info could not be
 * got.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
    /**
     * The screen both closes the dialog and serves as the toast's Context.
     */
    final /* synthetic */ Radio145014 radio;

    NoTrackRunnable(Radio145014 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
