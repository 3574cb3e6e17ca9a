/*
 * Removes dialog 3, then shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145031_ToastRunnable implements Runnable {
	
	final Radio145031 radio;

	Radio145031_ToastRunnable(Radio145031 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
