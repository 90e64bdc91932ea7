package com.hzy.platinum.media.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import com.cyrivia.castplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void showsServerNameAndShowIpUnderTheKeysTheServiceReads() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsFragment fragment = new SettingsFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        String nameKey = activity.getString(R.string.pref_server_name_key);
        ((EditTextPreference) fragment.findPreference(nameKey)).setText("Living room");
        CheckBoxPreference showIp = (CheckBoxPreference) fragment.findPreference(activity.getString(R.string.pref_if_show_ip_key));
        assertTrue(showIp.isChecked());
        assertEquals("Living room", PreferenceManager.getDefaultSharedPreferences(activity).getString(nameKey, null));
    }
}
