/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145121$18 implements Runnable {
   final Radio145121 owner;

   Radio145121$18(Radio145121 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is closed first.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
