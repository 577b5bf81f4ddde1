package com.brasanex.dorvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import nextpvr.NextPvrStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Remote keys, touch and mouse, screen refresh and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class InputTest {
    NextPvrStandIn standIn;

    @Before
    public void startServer() throws Exception {
        standIn = Host.standIn("127.0.0.5", 18870);
    }

    @After
    public void stopServer() throws InterruptedException {
        standIn.stop();
    }

    @Test
    public void remoteKeysReachTheServerAndItsScreenShows() {
        Host host = Host.startAsDonator(standIn);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN, false);
        host.key(KeyEvent.KEYCODE_DPAD_UP, false);
        host.key(KeyEvent.KEYCODE_ENTER, false);
        // Down, up and ENTER open Recordings, and BACK returns to Main.
        assertEquals("Recordings", TvActivity.guiScreen);
        assertFalse(TvActivity.mainScreen);
        host.key(KeyEvent.KEYCODE_BACK, false);
        assertEquals("Main", TvActivity.guiScreen);
        host.key(KeyEvent.KEYCODE_5, false);
        host.key(KeyEvent.KEYCODE_5, true);
        host.key(KeyEvent.KEYCODE_PROG_RED, false);
        host.key(KeyEvent.KEYCODE_CHANNEL_UP, false);
        host.key(KeyEvent.KEYCODE_MENU, false);
        host.key(KeyEvent.KEYCODE_A, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON, false);
        host.key(KeyEvent.KEYCODE_R, 0, KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON, false);
        // Key code 0 with scan code 2, which reaches the server as 49.
        host.key(0, 2, 0, false);
        host.key(KeyEvent.KEYCODE_BACK, true);
        // In order: down, up, enter, back, short 5, long 5, red, channel up, menu, Ctrl+A, Alt+R,
        // scan code 2 and long back.
        assertEquals(Arrays.asList(40, 38, 13, 27, 53, MVP.GREEN, MVP.RED, 33, 36, MVP.Control + MVP.A, MVP.Alt + MVP.R, 49, 36),
                Host.keys(standIn));
        host.key(KeyEvent.KEYCODE_F12, false);
        // F12 has no code here, so its name, scan code 0 and key code 142 are shown in a toast.
        assertEquals("KEYCODE_F12 0 142", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServersKeyMappingIsAskedOnceAndOlderServersGetFixedCodes() {
        standIn.keycodes.put("F12", MVP.F9);
        Host host = Host.startAsDonator(standIn);
        host.key(KeyEvent.KEYCODE_ENVELOPE, false);
        host.key(KeyEvent.KEYCODE_F12, false);
        host.key(KeyEvent.KEYCODE_F12, false);
        // The mapping for F12 is asked once and reused for the second press, and ENVELOPE sends
        // 0x20050.
        assertEquals(Arrays.asList(0x20050, MVP.F9, MVP.F9), Host.keys(standIn));
        assertEquals(1, standIn.received.stream().filter(line -> line.contains("hash=F12&")).count());
        assertEquals(0, ShadowToast.shownToastCount());

        // At version 50203 nothing asks for the mapping: ENVELOPE sends nothing, and F12 gives
        // MEDIA_PLAY_PAUSE.
        standIn.version = 50203;
        standIn.received.clear();
        host = Host.startAsDonator(standIn);
        host.key(KeyEvent.KEYCODE_ENVELOPE, false);
        host.key(KeyEvent.KEYCODE_F12, false);
        assertEquals(Arrays.asList(MVP.MEDIA_PLAY_PAUSE), Host.keys(standIn));
        assertFalse(standIn.received.stream().anyMatch(line -> line.contains("setting.device.keycode")));
    }

    @Test
    public void longDigitsAreShortcutsUnlessTheServerTurnsThemOff() {
        // Even with "1" mapped to S, a long 1 gives F1 while LongNumbers is on; long 4 gives F9
        // and long 0 gives BLUE.
        standIn.keycodes.put("1", MVP.S);
        Host host = Host.startAsDonator(standIn);
        host.key(KeyEvent.KEYCODE_1, true);
        host.key(KeyEvent.KEYCODE_4, true);
        host.key(KeyEvent.KEYCODE_0, true);
        // With the server setting off, the next start sends S for a long 1, the server's mapping.
        standIn.settings.put("/Values/LongNumbers", "false");
        host = Host.startAsDonator(standIn);
        host.key(KeyEvent.KEYCODE_1, true);
        assertEquals(Arrays.asList(MVP.F1, MVP.F9, MVP.BLUE, MVP.S), Host.keys(standIn));
    }

    @Test
    public void aHeldArrowRepeatsEveryThirdEventAndPagingTurnsRewindIntoPages() {
        Host host = Host.startAsDonator(standIn);
        long down = android.os.SystemClock.uptimeMillis();
        for (int repeat = 0; repeat < 7; repeat++) {
            // These go straight to the activity with repeat counts 0 to 6 and bypass Host.key, and
            // only three of them reach the server.
            host.activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, repeat));
        }
        host.activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 0));
        host.idle(Duration.ofMillis(100));
        assertEquals(Arrays.asList(40, 40, 40), Host.keys(standIn));

        host.key(KeyEvent.KEYCODE_MEDIA_REWIND, false);
        Host.prefs().edit().putBoolean("paging", true).commit();
        host.key(KeyEvent.KEYCODE_MEDIA_REWIND, false);
        host.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, false);
        // Without paging, rewind sends 33; with paging, rewind sends 0x20052 and fast forward
        // sends 0x20046.
        assertEquals(Arrays.asList(40, 40, 40, 33, 0x20052, 0x20046), Host.keys(standIn));
    }

    @Test
    public void tapsSwipesAndWheelStepsReachTheServer() {
        Host host = Host.startAsDonator(standIn);
        // A double tap in the centre opens the settings.
        host.doubleTap(640, 360);
        assertNotNull(host.activity.findViewById(R.id.settings_container));
        host.key(KeyEvent.KEYCODE_BACK, false);

        host.tap(640, 256);
        assertEquals("Radio", TvActivity.guiScreen);
        host.doubleTap(1280 * 0.25f, 720 * 0.75f);
        assertTrue(standIn.received.stream().anyMatch(line -> line.contains("&click=50x35&")));
        // The click comes from the tap at (640, 256): 640/1280 is 50 and 256/720 is 35.5, cut to
        // 35. The double tap at a quarter and three quarters gives 25x75.
        assertTrue(standIn.received.stream().anyMatch(line -> line.contains("&dblclick=25x75&")));
        host.swipe(640, 400, 640, 100);
        host.swipe(640, 100, 640, 400);
        host.swipe(900, 360, 300, 360);
        host.swipe(300, 360, 900, 360);
        host.wheel(1);
        host.wheel(-1);
        host.wheel(2);
        // The four swipes and three wheel steps give these five codes in this order.
        assertEquals(Arrays.asList(33, 34, 27, 40, 38), Host.keys(standIn));
    }

    @Test
    @Config(qualifiers = "w960dp-h720dp-land-mdpi")
    public void tapsMapToTheLetterboxedServerFrame() {
        Host host = Host.startAsDonator(standIn);
        host.key(KeyEvent.KEYCODE_ENTER, false);
        host.tap(480, 90);
        host.tap(959, 629);
        host.tap(480, 20);
        assertTrue(standIn.received.stream().anyMatch(line -> line.contains("&click=50x0&")));
        assertTrue(standIn.received.stream().anyMatch(line -> line.contains("&click=99x99&")));
        // These fit a 540-high 16:9 frame with 90-pixel bars: y 90 gives 0, 629 gives (629-90)/540
        // = 99.8, cut to 99, and 20 gives -70/540 = -12.96, cut to -12.
        assertTrue(standIn.received.stream().anyMatch(line -> line.contains("&click=50x-12&")));
    }

    @Test
    public void aChangedServerScreenIsFetchedAgain() throws Exception {
        File media = Files.createTempDirectory("media").toFile();
        new File(media, "videos").mkdirs();
        // The default server is replaced by one on another address that serves an empty videos
        // folder the test can change.
        standIn.stop();
        standIn = new NextPvrStandIn("127.0.0.13", 18877, media);
        standIn.start();
        Host host = Host.startAsDonator(standIn);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN, false);
        host.key(KeyEvent.KEYCODE_ENTER, false);
        // Lets the first fetches finish before the log is cleared, so only requests caused by the
        // new file are checked.
        host.idle(Duration.ofSeconds(2));
        standIn.received.clear();
        Files.write(new File(media, "videos/new.mp4").toPath(), new byte[]{0});
        host.idle(Duration.ofSeconds(2));
        // A bare /control request with only the sid is the fetch of the changed screen.
        assertTrue(standIn.received.stream().anyMatch(line -> line.matches("/control\\?sid=\\w+")));
    }

    @Test
    public void whileTheServerIsAwayPollsAndKeysFailQuietlyAndThenGoOn() throws Exception {
        Host host = Host.startAsDonator(standIn);
        standIn.stop();
        standIn.received.clear();
        // Two seconds of polls and a key while the server is down must not throw.
        host.idle(Duration.ofSeconds(2));
        host.key(KeyEvent.KEYCODE_DPAD_DOWN, false);
        standIn.start();
        // The first poll after the restart shows that polling went on.
        host.assertReceived(standIn, "/activity\\?updates=1&.*");
    }

    @Test
    public void theServersExitAndTenIdleMinutesEndTheApp() {
        Host host = Host.startAsDonator(standIn);
        for (int i = 0; i < 5; i++) {
            host.key(KeyEvent.KEYCODE_DPAD_DOWN, false);
        }
        try {
            // After five downs, ENTER picks the server's exit item, and the app exits with status
            // 0.
            host.key(KeyEvent.KEYCODE_ENTER, false);
            fail("the exit action ends the app");
        } catch (Host.AppExit exit) {
            assertEquals(0, exit.status);
        }

        host = Host.startAsDonator(standIn);
        host.idle(Duration.ofMinutes(9));
        try {
            // Nine minutes pass quietly; two more go past ten minutes without a key, which ends
            // the app.
            host.idle(Duration.ofMinutes(2));
            fail("ten minutes without a key end the app");
        } catch (Host.AppExit exit) {
            assertEquals(0, exit.status);
        }
    }
}
