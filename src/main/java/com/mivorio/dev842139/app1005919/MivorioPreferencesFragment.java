/*
 * A preference fragment whose final onCreatePreferences adds nothing, so subclasses cannot fill it
 * in by overriding it.
 */
package com.mivorio.dev842139.app1005919;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Fragment for the preferences layout.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Intentionally empty
    }
}
