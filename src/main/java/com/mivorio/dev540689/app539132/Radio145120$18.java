/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * pending task and track-info fields untouched.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145120$18 implements Runnable {
    final Radio145120 radio;

    Radio145120$18(Radio145120 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
