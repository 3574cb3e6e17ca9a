/*
 * Closes dialog 3 on the tuner and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145124$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio145124$18(Radio145124 tuner)
    {
        radio = tuner;
    }

    final Radio145124 radio;
}
