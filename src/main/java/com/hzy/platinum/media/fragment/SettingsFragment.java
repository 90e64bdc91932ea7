/*
 * Shows the app's settings screen, loading its preferences from the app_settings XML resource when
 * the fragment is created.
 */
package com.hzy.platinum.media.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;

import com.cyrivia.castplus.R;

public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_settings);
    }
}
