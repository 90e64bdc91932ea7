/*
 * Shows SettingsFragment as the activity's whole content.
 */
package com.hzy.platinum.media.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.hzy.platinum.media.fragment.SettingsFragment;

/**
 * Hosts the DLNA settings; the system settings open it through APPLICATION_PREFERENCES.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
