package com.mivorio.dev842139.app1005919;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

    final Audio565671 owner;

    ErrorToastRunnable(Audio565671 owner) {
        this.owner = owner;
    }

    public void run() {
        owner.removeDialog(Audio565671.D_PROGRESS);
        // The owner serves as the Context for the toast; the progress dialog is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
