package com.mivorio.dev540689.app539132;

import android.widget.Toast;

// reports that track info could not be retrieved
final class Radio145022NoTrackInfo implements Runnable {

	private final Radio145022 radio;

	Radio145022NoTrackInfo(Radio145022 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, then the failure shows as a long toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
