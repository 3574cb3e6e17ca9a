package com.mivorio.dev540689.app539132;

import android.widget.Toast;

/**
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info toast on the Radio145117
 * screen.
 */
final class Radio145117$18 implements Runnable {
	final Radio145117 radio;

	Radio145117$18(Radio145117 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Removes dialog 3, then shows a toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
