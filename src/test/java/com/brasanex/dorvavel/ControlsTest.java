package com.brasanex.dorvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.time.Duration;

import nextpvr.NextPvrStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The player controls, on a video with two audio and two subtitle tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ControlsTest {
    NextPvrStandIn standIn;
    Host host;

    @Before
    public void startPlaying() throws Exception {
        standIn = Host.standIn("127.0.0.12", 18876);
        standIn.keycodes.put("CAPTIONS_video", 131160);
        standIn.keycodes.put("MEDIA_AUDIO_TRACK_video", 131141);
        standIn.keycodes.put("VOLUME_MUTE_video", 173);
        host = Host.startAsDonator(standIn);
        host.open(1, 2);
        // Real time and looper time run together for up to 5 seconds; if playback does not start,
        // the setup fails.
        assertTrue(host.playUntil(() -> TvActivity.player.isPlaying() && !host.activity.osdActive, Duration.ofSeconds(5)));
        host.key(KeyEvent.KEYCODE_ENTER, false);
        assertFalse(TvActivity.player.getPlayWhenReady());
        // The pause sends 0x2004F, which a later test counts.
        assertTrue(Host.keys(standIn).contains(0x2004F));
    }

    @After
    public void stopServer() throws InterruptedException {
        standIn.stop();
    }

    /** The id of the selected track of a type, once the player has taken the last change; null for none. */
    String selected(int type) throws InterruptedException {
        // Lets 300 ms pass first, so that a selection made by the last key reaches
        // getCurrentTracks.
        host.play(Duration.ofMillis(300));
        for (Tracks.Group group : TvActivity.player.getCurrentTracks().getGroups()) {
            for (int i = 0; i < group.length; i++) {
                // Returns the id of the first selected track of the type across all groups, so
                // only one selected track per type is expected.
                if (group.getType() == type && group.isTrackSelected(i)) {
                    return group.getTrackFormat(i).id;
                }
            }
        }
        return null;
    }

    void key(int keyCode) {
        host.key(keyCode, false);
    }

    @Test
    public void subtitlesCycleOffOnNextOff() throws Exception {
        // The subtitle tracks have ids 4 and 5: off, then 4, then 5, then off again, and the
        // enableSubtitle flag follows.
        assertEquals(null, selected(C.TRACK_TYPE_TEXT));
        key(KeyEvent.KEYCODE_CAPTIONS);
        assertEquals("4", selected(C.TRACK_TYPE_TEXT));
        key(KeyEvent.KEYCODE_CAPTIONS);
        assertEquals("5", selected(C.TRACK_TYPE_TEXT));
        key(KeyEvent.KEYCODE_CAPTIONS);
        assertEquals(null, selected(C.TRACK_TYPE_TEXT));
        assertFalse(host.activity.enableSubtitle);
    }

    @Test
    public void audioCyclesAndWrapsAndTheServerPicksTracksById() throws Exception {
        // The audio tracks have ids 2 and 3, and the next press after 3 wraps back to 2.
        assertEquals("2", selected(C.TRACK_TYPE_AUDIO));
        key(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK);
        assertEquals("3", selected(C.TRACK_TYPE_AUDIO));
        key(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK);
        assertEquals("2", selected(C.TRACK_TYPE_AUDIO));
        // The digit 3 selects audio id 3 directly rather than stepping, and N selects no subtitle.
        key(KeyEvent.KEYCODE_3);
        assertEquals("3", selected(C.TRACK_TYPE_AUDIO));

        key(KeyEvent.KEYCODE_CAPTIONS);
        assertEquals("4", selected(C.TRACK_TYPE_TEXT));
        key(KeyEvent.KEYCODE_N);
        assertEquals(null, selected(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void muteTurnsSubtitlesOnUntilUnmutedAndZoomStepsThroughFiveModes() throws Exception {
        // Mute sets the volume to 0 and turns on subtitle 4; unmute restores volume 1 and turns
        // subtitles off again.
        key(KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals(0f, TvActivity.player.getVolume(), 0f);
        assertEquals("4", selected(C.TRACK_TYPE_TEXT));
        key(KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals(1f, TvActivity.player.getVolume(), 0f);
        assertEquals(null, selected(C.TRACK_TYPE_TEXT));

        int[] modes = new int[5];
        for (int i = 0; i < 5; i++) {
            // Each long press of DPAD_DOWN steps the resize mode once, and after five presses it
            // is back at 0, which is RESIZE_MODE_FIT.
            host.key(KeyEvent.KEYCODE_DPAD_DOWN, true);
            modes[i] = TvActivity.surfaceView.getResizeMode();
        }
        assertEquals("[1, 2, 3, 4, 0]", java.util.Arrays.toString(modes));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, modes[4]);
    }

    @Test
    public void aTapThatTheServerAnswersWithPauseTogglesThePlayer() {
        host.tap(640, 360);
        assertTrue(TvActivity.player.getPlayWhenReady());
        host.tap(640, 360);
        assertFalse(TvActivity.player.getPlayWhenReady());
        // Three codes in all: 0x2004F from the pause in startPlaying, plus one code for each of
        // the two taps.
        assertEquals(3, Host.keys(standIn).stream().filter(code -> code == 0x2004F || code == 32).count());
    }

    @Test
    public void theSubtitlesPreferenceStartsAVideoWithSubtitlesOn() throws Exception {
        // BACK leaves the video and ENTER reopens the same item, so this time the "subtitles"
        // preference is read at the start.
        key(KeyEvent.KEYCODE_BACK);
        Host.prefs().edit().putBoolean("subtitles", true).commit();
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(host.playUntil(() -> TvActivity.player.getPlaybackState() == androidx.media3.common.Player.STATE_READY, Duration.ofSeconds(5)));
        assertEquals("4", selected(C.TRACK_TYPE_TEXT));
        assertTrue(host.activity.enableSubtitle);
    }

    @Test
    public void inVideoWithTheOsdHiddenKeysAreDecidedOnRelease() {
        int before = Host.keys(standIn).size();
        host.key(KeyEvent.KEYCODE_DPAD_LEFT, true);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT, true);
        host.key(KeyEvent.KEYCODE_DPAD_UP, true);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        key(KeyEvent.KEYCODE_MENU);
        host.key(KeyEvent.KEYCODE_MENU, true);
        assertEquals(java.util.Arrays.asList(MVP.MEDIA_REWIND, MVP.MEDIA_FAST_FORWARD, MVP.MEDIA_MENU, MVP.Right, 0x20025, MVP.INFO, MVP.MEDIA_MENU),
                Host.keys(standIn).subList(before, Host.keys(standIn).size()));
    }
}
