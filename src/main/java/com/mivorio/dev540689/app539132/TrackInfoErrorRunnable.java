/*
 * Removes the radio's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class TrackInfoErrorRunnable
		implements
			Runnable {
	final Radio145016 radio;

	TrackInfoErrorRunnable(Radio145016 radio) {
		this.radio = radio;
	}

	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio,
				R.string.unable_to_get_track_info, 1)
				.show();
	}
}
