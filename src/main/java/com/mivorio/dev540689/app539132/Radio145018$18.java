/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the outer
 * track-info fields untouched.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145018$18 implements Runnable {
    final Radio145018 outer;

    Radio145018$18(Radio145018        param) {
        outer = param;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
            .show();
    }
}
