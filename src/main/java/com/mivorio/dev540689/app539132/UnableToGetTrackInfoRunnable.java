/*
 * Removes dialog 3 from the radio and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
final Radio145029 radio;

UnableToGetTrackInfoRunnable(final Radio145029 radio) {
	this.radio = radio;
}

@Override
public final void run() {
radio.removeDialog(3);
final Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
toast.show();
}

}
