package com.mivorio.dev540689.app539132;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev540689.app539132:
//            Radio145010

final class Radio18
	implements Runnable
{

	final Radio145010 radio;

	Radio18(Radio145010 radio)
	{
		this.radio = radio;
	}

	@Override
	public void run()
	{
		radio.removeDialog(3);
		// Dialog 3 is removed, then the failure toast is shown.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
