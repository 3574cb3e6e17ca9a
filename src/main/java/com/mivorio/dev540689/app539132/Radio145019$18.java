package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145019$18 implements Runnable {
    final Radio145019 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio145019$18(Radio145019 radio) {
        this$0 = radio;
    }
}
