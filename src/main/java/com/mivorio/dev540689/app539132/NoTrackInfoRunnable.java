package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class NoTrackInfoRunnable
  implements Runnable
{
  final Radio145009 radio;

  NoTrackInfoRunnable(Radio145009 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
