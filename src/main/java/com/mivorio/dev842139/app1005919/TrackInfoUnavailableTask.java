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
        // Dialog 3 is removed before the toast so it does not stay open after the failure.
        outer.removeDialog(3);

        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
