package com.mivorio.dev540689.app539132;

import android.widget.Toast;

/**
 * Closes the dialog with id 3 and shows a long error toast instead.
 */
final class Radio145013$18 implements Runnable {
  final /*synthetic*/ Radio145013 this$0;
  Radio145013$18(Radio145013 this$0) {
    this.this$0 = this$0;
  }
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
