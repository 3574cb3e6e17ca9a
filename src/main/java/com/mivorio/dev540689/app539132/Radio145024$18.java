/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145024$18 implements Runnable {
    final Radio145024 radio;

    Radio145024$18(Radio145024 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
