/*
 * Removes dialog 3 and shows a long toast using the unable_to_get_track_info string, with the
 * outer object as the toast's context.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145000$18 implements Runnable {
    final Radio145000 outer;

    Radio145000$18(Radio145000 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
