/*
 * Removes dialog 3 from the outer Radio145125 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145125$18
    implements Runnable
{
    final Radio145125 outer;

    Radio145125$18(Radio145125 radio)
    {
        outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
