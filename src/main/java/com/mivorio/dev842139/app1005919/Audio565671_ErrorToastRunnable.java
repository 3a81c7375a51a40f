/*
 * A Runnable bound to one Audio565671 that ends a track info request that produced nothing,
 * replacing the progress dialog with a long unable_to_get_track_info toast.
 */
package com.mivorio.dev842139.app1005919;

import android.widget.Toast;

final class Audio565671_ErrorToastRunnable
		implements Runnable
{
	final Audio565671 owner;

	Audio565671_ErrorToastRunnable(Audio565671 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio565671.D_PROGRESS);
		// The progress dialog is removed first so the toast isn't shown behind it.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
