/*
 * Failure Runnable bound to one Audio565671: the progress dialog is removed before the long toast,
 * so no spinner stays open behind it.
 */
package com.mivorio.dev842139.app1005919;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that no track info could be obtained.
 */
final class Audio565679_ErrorToastRunnable implements Runnable {
	final Audio565671 outer;
	
	Audio565679_ErrorToastRunnable(Audio565671 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio565671.D_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
