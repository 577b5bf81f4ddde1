/*
 * Checks the settings screen against two NextPvrStandIn servers. The first uses the default pin
 * and is set as the discovery address; the second has pin 1234 and a donator login. A long Enter
 * opens the settings fragment. The tests then read its server list, license entry and manual-entry
 * field, pick a server, press Back, and check which server the client's nextpvrClient is logged
 * into.
 */
package com.brasanex.dorvavel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.net.DatagramSocket;
import java.util.Arrays;

import nextpvr.NextPvrStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    NextPvrStandIn first;
    NextPvrStandIn second;

    @Before
    public void startServers() throws Exception {
        first = Host.standIn("127.0.0.6", 18871);
        second = Host.standIn("127.0.0.7", 18872);
        second.pin = "1234";
        second.setDonator(true);
        Host.prefs().edit().putString("discovery", "127.0.0.6").commit();
    }

    @After
    public void stopServers() throws InterruptedException {
        first.stop();
        second.stop();
    }

    static PreferenceFragmentCompat settings(Host host) {
        return (PreferenceFragmentCompat) host.activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void aServerEnteredByHandIsListedChosenAndShown() throws InterruptedException {
        Host host = Host.startAsDonator(first);
        host.key(KeyEvent.KEYCODE_ENTER, true);
        PreferenceFragmentCompat settings = settings(host);
        ListPreference servers = settings.findPreference("broadcast");
        assertArrayEquals(new CharSequence[]{"127.0.0.6"}, servers.getEntries());
        assertEquals("127.0.0.6", servers.getEntry());
        assertEquals("Installation information Version: 2.1.14", settings.findPreference("license").getTitle());
        assertTrue(settings.findPreference("license").getSummary().toString().endsWith("Donator: true  Server: 127.0.0.6 Online true"));

        EditTextPreference manual = settings.findPreference("manual");
        assertFalse(manual.callChangeListener("127.0.0.7"));
        assertEquals("Incorrect syntax", ShadowToast.getTextOfLatestToast());
        assertTrue(manual.callChangeListener("http://127.0.0.7:18872*1234"));
        manual.setText("http://127.0.0.7:18872*1234");
        assertArrayEquals(new CharSequence[]{"127.0.0.6", "127.0.0.7"}, servers.getEntries());
        // Choosing the second entry and leaving settings makes the client log in with pin 1234.
        // The server checks that against md5 of a colon, md5(pin), a colon and the salt it gave
        // the session.
        servers.setValueIndex(1);

        host.key(KeyEvent.KEYCODE_BACK, false);
        assertTrue(TvActivity.nextpvrClient.valid);
        assertTrue(TvActivity.nextpvrClient.IsCurrent("127.0.0.7"));
        assertTrue(second.received.stream().anyMatch(line -> line.startsWith("/control?res=1280x720")));
        assertNotNull(host.activity.findViewById(R.id.emulate));
        host.key(KeyEvent.KEYCODE_DPAD_DOWN, false);
        // Only the second Down is checked, since the log is cleared after the first. The server
        // must receive key code 40, its code for Down, and then an /activity?updates=1 poll.
        second.received.clear();
        host.key(KeyEvent.KEYCODE_DPAD_DOWN, false);
        assertEquals(Arrays.asList(40), Host.keys(second));
        host.assertReceived(second, "/activity\\?updates=1&.*");
    }

    @Test
    public void aServerThatRefusesTheLoginIsNotAvailable() {
        Host host = Host.startAsDonator(first);
        host.key(KeyEvent.KEYCODE_ENTER, true);
        EditTextPreference manual = settings(host).findPreference("manual");
        // Pin 9999 does not match, so the server answers the login with stat Failed; the client
        // has no valid session and shows the unavailable dialog.
        assertTrue(manual.callChangeListener("127.0.0.7:18872*9999"));
        manual.setText("127.0.0.7:18872*9999");
        ((ListPreference) settings(host).findPreference("broadcast")).setValueIndex(1);
        host.key(KeyEvent.KEYCODE_BACK, false);
        assertFalse(TvActivity.nextpvrClient.valid);
        assertEquals("NextPVR server not available", ConnectTest.dialogTitle());
    }

    @Test
    public void theCurrentServerIsPreselectedForADonatorElseTheHighestPriority() throws Exception {
        String hash = "4a7d1ed414474e4033ac29ccb8653d9b";
        try (DatagramSocket servers = Host.discoveryReplies("127.0.0.9", "127.0.0.6:18871:" + hash + ":70000:1",
                "127.0.0.8:18873:" + hash + ":70000:5")) {
            Host host = Host.startAsDonator(first);
            host.key(KeyEvent.KEYCODE_ENTER, true);
            assertEquals("127.0.0.6", ((ListPreference) settings(host).findPreference("broadcast")).getEntry());

            first.setDonator(false);
            Host.prefs().edit().remove("donator").commit();
            host = Host.start();
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.button2).performClick();
            host.idle(java.time.Duration.ofMillis(100));
            assertEquals("127.0.0.8", ((ListPreference) settings(host).findPreference("broadcast")).getEntry());
        }
    }
}
