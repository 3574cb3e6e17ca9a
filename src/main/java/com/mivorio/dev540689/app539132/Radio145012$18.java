/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using radio as
 * the Toast context.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145012$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio145012$18(Radio145012 radio)
    {
        this.radio = radio;
    }

    final Radio145012 radio;
}
