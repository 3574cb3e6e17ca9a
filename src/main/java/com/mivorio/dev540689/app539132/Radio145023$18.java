package com.mivorio.dev540689.app539132;

import android.widget.Toast;

	final class Radio145023$18 implements Runnable
	{
		/* synthetic */final Radio145023 this$0;

		Radio145023$18(final Radio145023 radio145023)
		{
			this$0 = radio145023;
		}

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			// The track fields are left unchanged.
			Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
