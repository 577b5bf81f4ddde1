package com.brasanex.dorvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.DatagramSocket;

import nextpvr.NextPvrStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    NextPvrStandIn standIn;

    @Before
    public void startServer() throws Exception {
        standIn = Host.standIn("127.0.0.3", 18866);
        Host.prefs().edit().putString("discovery", "127.0.0.3").commit();
    }

    @After
    public void stopServer() throws InterruptedException {
        // Every test starts a new server on the same address and port, so each one is stopped
        // after its test.
        standIn.stop();
    }

    /**
     * Null when no dialog has been shown; otherwise it assumes the dialog has the appcompat
     * alertTitle view.
     */
    static String dialogTitle() {
        return ShadowDialog.getLatestDialog() == null ? null
                : ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void discoversLogsInAndShowsTheFirstScreen() {
        // As a donator the start must go all the way through: the UDP question, login with the sid
        // stored in preferences, the LongNumbers setting, a bitmap in the emulate view, a media
        // stop, and no dialog.
        standIn.setDonator(true);
        Host host = Host.start();
        NextPvrClient client = TvActivity.nextpvrClient;
        assertTrue(client.valid);
        assertEquals(70000, client.version);
        assertEquals(NextPvrClient.sid, Host.prefs().getString("sid", null));
        assertTrue(standIn.received.contains("UDP NextPVR, where you at?"));
        assertTrue(standIn.received.stream().anyMatch(line -> line.startsWith("/service?method=setting.get&key=/Values/LongNumbers")));
        assertNotNull(client.background);
        assertTrue(((ImageView) host.activity.findViewById(R.id.emulate)).getDrawable() instanceof BitmapDrawable);
        assertTrue(standIn.received.stream().anyMatch(line -> line.contains("&media=stop")));
        assertNull(dialogTitle());
    }

    @Test
    public void aWrongPinFailsToLogInAndOpensTheSettings() {
        standIn.setDonator(true);
        Host.saveServer(standIn, "9999");
        Host host = Host.start();
        assertFalse(TvActivity.nextpvrClient.valid);
        assertEquals("Unable to connect to server", ShadowToast.getTextOfLatestToast());
        assertNotNull(host.activity.findViewById(R.id.settings_container));
    }

    @Test
    public void aServerOlderThan50201AsksForAnUpdate() {
        standIn.setDonator(true);
        // One below 50201, the lowest version that the dialog title accepts.
        standIn.version = 50200;
        Host.start();
        assertEquals("NextPVR 5.2.1 required", dialogTitle());
    }

    @Test
    public void theDemoEndsWithoutDonatorOrTrial() {
        // Without the donator flag and with no fresh install, the demo-ended dialog is the result.
        Host.start();
        assertEquals("NextPVR demo ended", dialogTitle());

        ShadowDialog.getLatestDialog().dismiss();
        // Setting the first install time to now makes the app count as being in its trial on the
        // next start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).firstInstallTime = System.currentTimeMillis();
        Host.start();
        assertTrue(TvActivity.nextpvrClient.IsDonatorOrTrial());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRestoreAfterTheProcessWasKilledStartsAfresh() {
        // Not a donator, so the first start shows the demo-ended dialog, which is dismissed before
        // the state is saved.
        Host.saveServer(standIn, standIn.pin);
        Host host = Host.start();
        ShadowDialog.getLatestDialog().dismiss();
        Bundle saved = new Bundle();
        host.controller.saveInstanceState(saved).pause().stop().destroy();
        // Clears the statics as a killed process would, so the restore has to build a new client.
        Host.resetProcess();
        // Cleared so that the media stop checked below can only come from the restored activity.
        standIn.received.clear();
        Robolectric.buildActivity(TvActivity.class).setup(saved);
        assertTrue(TvActivity.nextpvrClient.valid);
        assertTrue(standIn.received.stream().anyMatch(line -> line.contains("&media=stop")));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("NextPVR demo ended", dialogTitle());
    }

    @Test
    public void discoveryTakesTheHighestPriorityReply() throws Exception {
        standIn.setDonator(true);
        String hash = "4A7D1ED414474E4033AC29CCB8653D9B";
        try (DatagramSocket servers = Host.discoveryReplies("127.0.0.4", "127.0.0.3:18867:" + hash, "not a server",
                "127.0.0.3:18866:" + hash + ":70000:5", "127.0.0.3:18868:" + hash + ":70000:2")) {
            Host.start();
        }
        NextPvrClient client = TvActivity.nextpvrClient;
        // The reply that is not a server is dropped, and the hash is stored in lower case.
        assertEquals(3, client.broadcasts.length());
        assertEquals("4a7d1ed414474e4033ac29ccb8653d9b", client.broadcasts.getJSONObject(0).getString("hash"));
        assertTrue(client.valid);
        assertTrue(client.IsCurrent("127.0.0.3"));
        assertTrue(standIn.received.stream().anyMatch(line -> line.startsWith("/service?method=session.login")));
    }

    @Test
    public void manualEntriesFollowTheirSyntax() throws Exception {
        Host.start();
        NextPvrClient client = TvActivity.nextpvrClient;
        JSONObject full = client.ManualFormat("https://pvr.example:8867*1234");
        assertEquals("https", full.getString("protocol"));
        assertEquals("pvr.example", full.getString("address"));
        assertEquals("8867", full.getString("port"));
        assertEquals("1234", full.getString("pin"));
        assertEquals("443", client.ManualFormat("https://pvr.example*1234").getString("port"));
        assertEquals("80", client.ManualFormat("http://pvr.example*1234").getString("port"));
        JSONObject bare = client.ManualFormat("pvr.example:8866*0000");
        assertEquals("http", bare.getString("protocol"));
        assertEquals("8866", bare.getString("port"));
        assertNull(client.ManualFormat("pvr.example:8866"));
        assertNull(client.ManualFormat("http://127.0.0.1:8866*0000"));
    }
}
