/*
 * Closes dialog 3 and shows a long toast saying track information could not be fetched.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145007TrackInfoErrorRunnable implements Runnable {
	final Radio145007 activity;

	Radio145007TrackInfoErrorRunnable(Radio145007 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
