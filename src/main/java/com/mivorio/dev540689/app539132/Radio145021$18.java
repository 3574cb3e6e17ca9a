/*
 * Runnable that closes dialog 3 on its Radio145021 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145021$18 implements Runnable {
	final Radio145021 radio;

	Radio145021$18(final Radio145021 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
