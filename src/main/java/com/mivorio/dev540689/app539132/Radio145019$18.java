/*
 * Removes dialog 3 on the radio and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145019$18 implements Runnable {
    final Radio145019 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio145019$18(Radio145019 radio) {
        this.radio = radio;
    }
}
