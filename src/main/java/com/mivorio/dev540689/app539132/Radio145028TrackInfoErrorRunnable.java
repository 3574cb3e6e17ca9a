/*
 * Closes dialog 3 on the Radio145028 activity and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145028TrackInfoErrorRunnable implements Runnable
{
	final Radio145028 radio;
	
	Radio145028TrackInfoErrorRunnable(Radio145028 activity)
	{
		this.radio = activity;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
