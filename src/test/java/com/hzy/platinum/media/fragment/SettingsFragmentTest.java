/*
 * Checks that the screen the system opens as this app's preferences holds a SettingsFragment whose
 * server-name field saves to the default shared preferences and whose show-IP box starts checked.
 */
package com.hzy.platinum.media.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import com.cyrivia.castplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    @SuppressWarnings("unchecked")
    public void systemSettingsIntentOpensServerNameAndShowIpUnderTheKeysTheServiceReads() throws Exception {
        Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity gives null when no activity of the package answers
        // ACTION_APPLICATION_PREFERENCES, so the next line then fails the test.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(info.activityInfo.name), intent).setup().get();
        // The fragment is looked up in the content container, so the resolved activity has to
        // place it there.
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        String nameKey = activity.getString(R.string.pref_server_name_key);
        ((EditTextPreference) fragment.findPreference(nameKey)).setText("Living room");
        CheckBoxPreference showIp = (CheckBoxPreference) fragment.findPreference(activity.getString(R.string.pref_if_show_ip_key));
        // The test never touches this box, so it is checked from the start.
        assertTrue(showIp.isChecked());
        // The text set through the preference is read back under the same key from the default
        // shared preferences.
        assertEquals("Living room", PreferenceManager.getDefaultSharedPreferences(activity).getString(nameKey, null));
    }
}
