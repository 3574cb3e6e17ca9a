/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

	final class Radio145023$18 implements Runnable
	{
		final Radio145023 radio;

		Radio145023$18(final Radio145023 radio)
		{
			this.radio = radio;
		}

		@Override
		public final void run()
		{
			radio.removeDialog(3);
			// The track fields are left unchanged.
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
