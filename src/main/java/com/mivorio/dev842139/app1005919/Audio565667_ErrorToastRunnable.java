package com.mivorio.dev842139.app1005919;

import android.widget.Toast;

final class Audio565667_ErrorToastRunnable
    implements Runnable
{

    Audio565667_ErrorToastRunnable(Audio565671 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a toast instead of the info dialog.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio565671 outer;
}
