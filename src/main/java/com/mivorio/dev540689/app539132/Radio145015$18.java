/*
 * Reports a failed track-info lookup by taking down dialog 3 and showing the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev540689.app539132;

import android.widget.Toast;

final class Radio145015$18
    implements Runnable
{
    final Radio145015 activity;

    Radio145015$18(Radio145015 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
