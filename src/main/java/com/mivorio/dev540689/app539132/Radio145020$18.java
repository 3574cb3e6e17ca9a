/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

/*package*/ final class Radio145020$18
	implements Runnable
{

	final Radio145020 radio;

	/*package*/ Radio145020$18(Radio145020 radio)
	{
		this.radio = radio;
	}

	public void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
