/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable. Unlike Radio145027$17,
 * it leaves loadTask and pendingItem set and opens no dialog.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145027$18
    implements Runnable
{
    final com.mivorio.dev540689.app539132.Radio145027 radio;

    Radio145027$18(Radio145027 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
