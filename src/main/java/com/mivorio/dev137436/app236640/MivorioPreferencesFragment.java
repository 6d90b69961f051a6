/*
 * A preference fragment that adds no preferences and sets no screen; final blocks overriding.
 */
package com.mivorio.dev137436.app236640;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
