/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

// Anonymous class
final class Radio145123$18 implements Runnable {
	final Radio145123 radio;
	
	Radio145123$18(final Radio145123 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
