/*
 * Closes dialog 3 and reports with a long toast that no track info could be had; none of the track
 * info fields change.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145030TrackInfoUnavailableRunnable implements Runnable {
    final Radio145030 owner;

    Radio145030TrackInfoUnavailableRunnable(Radio145030 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
