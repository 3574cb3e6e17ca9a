/*
 * Runnable that removes dialog 3 from the radio activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
    final Radio145118 radio;

    NoItemRunnable(Radio145118 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
