/*
 * Reports that track info could not be obtained: it closes the progress dialog on Audio565671 and
 * shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev842139.app1005919;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable {
    final Audio565671 outer;
    
    // Constructor
    TrackInfoUnavailableTask(Audio565671 out) {
        outer = out;
    }

    // Runnable
    @Override
    public final void run() {
        // The progress dialog is removed before the toast so it does not stay open after the failure.
        outer.removeDialog(Audio565671.D_PROGRESS);

        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
