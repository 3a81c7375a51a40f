/*
 * A Runnable tied to one Audio565671 that ends a failed track info request with a toast rather
 * than a dialog.
 */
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
        // Closes the progress dialog and shows a toast instead of the info dialog.
        outer.removeDialog(Audio565671.D_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio565671 outer;
}
