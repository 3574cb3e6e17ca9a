/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class ShowToastRunnable implements Runnable {

    private final Radio145116 radio;

	@Override
	public final void run() {
	    radio.removeDialog(3);
	    Toast.makeText(radio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
	}
	
	ShowToastRunnable(Radio145116 radio) {
    	this.radio = radio;
    }

};
