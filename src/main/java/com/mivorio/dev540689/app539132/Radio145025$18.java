/*
 * Dismisses dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145025$18 implements Runnable {
	final Radio145025 outer;

	Radio145025$18(Radio145025 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
