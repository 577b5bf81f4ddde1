/*
 * Starts the app with no server started by the test. It expects the connect-failure toast and the
 * settings screen, whose server list is titled No servers found and whose license entry shows the
 * version.
 */
package com.brasanex.dorvavel;

import static org.junit.Assert.assertEquals;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withNoServerTheSettingsScreenOpens() {
        TvActivity activity = Host.start().activity;
        assertEquals("Unable to connect to server", ShadowToast.getTextOfLatestToast());
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        assertEquals("No servers found", settings.findPreference("broadcast").getTitle());
        assertEquals("Installation information Version: 2.1.14", settings.findPreference("license").getTitle());
    }
}
