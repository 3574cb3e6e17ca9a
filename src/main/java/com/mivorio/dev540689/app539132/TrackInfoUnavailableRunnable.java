/*
 * Reports that track info could not be obtained; it must run on the UI thread because it touches
 * dialogs and a Toast.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
    final Radio145004 radio;

    TrackInfoUnavailableRunnable(Radio145004 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Closes dialog 3 and shows a long toast instead.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
