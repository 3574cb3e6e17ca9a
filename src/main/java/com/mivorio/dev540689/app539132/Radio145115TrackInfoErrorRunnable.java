/*
 * Removes dialog 3 from radio and shows the unable_to_get_track_info string as a long Toast, with
 * radio as context.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145115TrackInfoErrorRunnable implements Runnable {
	final Radio145115 radio;
	
	Radio145115TrackInfoErrorRunnable(Radio145115 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
