/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio145122 radio;

    TrackInfoErrorTask(Radio145122 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
