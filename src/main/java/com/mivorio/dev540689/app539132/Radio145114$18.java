/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145114$18 implements Runnable {
	final Radio145114 radio;
	
	Radio145114$18(Radio145114 radio)	{
		super();
		this.radio = radio;
	}
		
	@Override
	public final void run()	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
