/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145008$18 implements Runnable {
	final Radio145008 radio;

    Radio145008$18(final Radio145008 radio) {
        super();
        this.radio = radio;
        return;
    }

    @Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
