/*
 * Checks two jobs of MivorioApplication: its launch bookkeeping in the android_rate_pref_file
 * preferences, and its foreground callback, which fires only when the count of started activities
 * moves between zero and nonzero. Robolectric creates the application before each test, so the
 * first onCreate has already run when a test begins. The static foregroundListener is cleared
 * after each test so that a listener cannot outlive its test.
 */
package com.mivorio.dev842139.app1005919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {

    @After
    public void clearListener() {
        MivorioApplication.foregroundListener = null;
    }

    @Test
    public void storesTheInstallDateOnceAndCountsEachLaunch() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        // That first onCreate has already written a nonzero install date and a launch count of 1.
        assertNotEquals(0L, prefs.getLong("android_rate_install_date", 0L));
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
        assertEquals(app.getApplicationContext(), MivorioApplication.getContext());

        // Setting the date to 42 and running onCreate again shows that an existing date is not
        // rewritten, while the launch count still rises to 2.
        prefs.edit().putLong("android_rate_install_date", 42L).apply();
        app.onCreate();
        assertEquals(42L, prefs.getLong("android_rate_install_date", 0L));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void notifiesOnlyWhenTheFirstActivityStartsAndTheLastStops() {
        final List<Boolean> changes = new ArrayList<>();
        MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean isInForeground) {
                changes.add(isInForeground);
            }
        };
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Two activities have started, but only the first start, from zero to one, reports true.
        assertEquals(Arrays.asList(true), changes);
        first.pause().stop();
        assertEquals(Arrays.asList(true), changes);
        // Only the stop that brings startedActivityCount back to 0 reports false.
        second.pause().stop();
        assertEquals(Arrays.asList(true, false), changes);
        assertTrue(((MivorioApplication) RuntimeEnvironment.getApplication()).startedActivityCount == 0);
    }
}
