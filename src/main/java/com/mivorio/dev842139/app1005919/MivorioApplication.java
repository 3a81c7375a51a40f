/*
 * Tracks how many activities are started to report foreground and background changes to a static
 * listener. It also keeps the application Context and Resources in static fields. On creation it
 * runs the app initializers, sets up the rating prompt, and stores the first install date and a
 * launch count in the rating library's preference file.
 */
package com.mivorio.dev842139.app1005919;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

import hotchemi.android.rate.AppRate;

public class MivorioApplication extends AirBopApplication {
	/**
	 * Goes up on each start and down on each stop, so 0 means no activity is visible.
	 */
	public int startedActivityCount = 0;
	/**
	 * This field can be null and is checked before each call.
	 */
	public static ForegroundListener foregroundListener;
	private static Context appContext;
	private static Resources resources;

	public interface ForegroundListener {
		void onForegroundChanged(boolean isInForeground);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {

			}

			@Override
			public void onActivityPaused(Activity activity) {

			}

			@Override
			public void onActivityResumed(Activity activity) {

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityStarted(Activity activity) {
				startedActivityCount++;
				// The count is checked only at 1 and 0, so moving between activities sends
				// nothing: the new one starts (count 2) before the old one stops (count 1).
				if (startedActivityCount == 1) {
					if (foregroundListener != null) {
						foregroundListener.onForegroundChanged(true);
					}
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedActivityCount--;
				if (startedActivityCount == 0) {
					if (foregroundListener != null) {
						foregroundListener.onForegroundChanged(false);
					}
				}
			}
		});

		// These are set in onCreate, so getContext returns null before then.
		resources = getResources();
		appContext = getApplicationContext();

        AppInitializer.initialize();
        ComponentInitializer.initialize();

		// Rate stuffs
        AppRate rateLib = AppRate.with(this);
		rateLib.setInstallDays(2);
		rateLib.setLaunchTimes(0);
		rateLib.setRemindInterval(1);
		rateLib.setMessage(R.string.rate_popup_text);

		// Store the install date on the first launch
		if (this.getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
			SharedPreferences.Editor installEditor = this.getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).edit();
			installEditor.putLong("android_rate_install_date", new Date().getTime());
			installEditor.apply();
		}
		// The count grows by one each time the process creates the Application, starting from 0
		// when nothing is stored.
		int launchTimes = this.getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).getInt("android_rate_launch_times", 0)+1;
		SharedPreferences.Editor editor = this.getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).edit();
		editor.putInt("android_rate_launch_times", launchTimes);
		editor.apply();
	}

	public static Context getContext() {
    	return appContext;
    }

	/**
	 * The background path passes appContext, which is null until onCreate has run.
	 */
	static void notifyForeground(boolean isInForeground) {
		if (isInForeground) {
			ForegroundState.onForeground();
		} else {
			ForegroundState.onBackground(appContext);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
		// loaded from then on.
		MultiDex.install(this);
	}
}
