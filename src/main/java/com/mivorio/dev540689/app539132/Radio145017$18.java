/*
 * Closes dialog 3 and shows a long toast telling the user that track info could not be fetched.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145017$18 implements Runnable {
  final Radio145017 radio;

  Radio145017$18(Radio145017 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
