/*
 * Runnable that closes dialog 3 on the radio activity and shows a long Toast saying track info
 * could not be retrieved.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145006_ErrorRunnable implements Runnable {
    private final Radio145006 radio;

    Radio145006_ErrorRunnable(Radio145006 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
