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
		owner.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast isn't shown behind it.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
