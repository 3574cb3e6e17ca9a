package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145012$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio145012$18(Radio145012 radio1)
    {
        radio = radio1;
    }

    final Radio145012 radio;
}
