/*
 * Drives TvActivity under Robolectric against a local NextPvrStandIn server, a fresh one for each
 * test, and checks how internet radio, single music files and music playlists play. Each test
 * starts a host, then opens a screen entry or feeds a JSON activity. It asserts on TvActivity's
 * static player and media mode and on the request lines the server logged.
 */
package com.brasanex.dorvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import nextpvr.NextPvrStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Radio and music. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    NextPvrStandIn standIn;
    Host host;

    @Before
    public void startServer() throws Exception {
        standIn = Host.standIn("127.0.0.11", 18875);
    }

    @After
    public void stopServer() throws InterruptedException {
        standIn.stop();
    }

    @Test
    public void anInternetRadioChannelPlaysItsStreamWithItsTitle() throws Exception {
        host = Host.startAsDonator(standIn);
        host.open(3, 0);
        assertEquals(TvActivity.MEDIA_AUDIO, TvActivity.mediaMode);
        // The server lists each radio file as an Internet Radio channel whose details are a
        // /stream?f= URL with the path encoded, so radio/station.mp3 is fetched as
        // f=radio%2Fstation.mp3.
        host.assertReceived(standIn, "/stream\\?f=radio%2Fstation.mp3");
        TextView title = host.activity.findViewById(R.id.title);
        assertTrue(host.playUntil(() -> title.getVisibility() == View.VISIBLE, Duration.ofSeconds(5)));
        assertEquals("Radio Artist - Radio Title", title.getText().toString());
    }

    @Test
    public void musicNeedsAPlayButtonThenPlaysPausesAndStops() throws Exception {
        host = Host.startAsDonator(standIn);
        host.open(4, 0);
        // Opening a music file on its own only raises this toast. No player exists until a
        // play/pause key and Enter follow.
        assertEquals("Music files need a Play button", ShadowToast.getTextOfLatestToast());
        assertNull(TvActivity.player);
        host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, false);
        host.key(KeyEvent.KEYCODE_ENTER, false);
        host.assertReceived(standIn, "/stream\\?f=music%2Fa.mp3&.*");
        assertTrue(host.playUntil(() -> TvActivity.player.isPlaying(), Duration.ofSeconds(5)));

        host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, false);
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.paused).getVisibility());
        assertFalse(TvActivity.player.getPlayWhenReady());
        host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, false);
        assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.paused).getVisibility());
        assertTrue(TvActivity.player.getPlayWhenReady());

        // A long press of play/pause stops playback rather than pausing it: the player is
        // released, the mode returns to not playing, and the last key sent to the server is
        // MVP.MEDIA_STOP.
        host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, true);
        assertNull(TvActivity.player);
        assertEquals(TvActivity.MEDIA_NOT_PLAYING, TvActivity.mediaMode);
        assertEquals(MVP.MEDIA_STOP, (int) Host.keys(standIn).get(Host.keys(standIn).size() - 1));
    }

    @Test
    public void aPlaylistPlaysItemByItemOrAsAListForOlderServers() throws Exception {
        host = Host.startAsDonator(standIn);
        // The server adds a Music playlist row after the music files, so with a.mp3 and b.mp3 row
        // 2 is the playlist, and choosing it sends a playlistType music activity that lists every
        // file.
        host.open(4, 2);
        assertEquals("Music playlists need a Play button", ShadowToast.getTextOfLatestToast());
        // The server keeps its screen state between host starts, so this Enter and the one after
        // the version change both reopen the same playlist row.
        Host.prefs().edit().putBoolean("playbutton", true).commit();
        host.key(KeyEvent.KEYCODE_ENTER, false);
        // At the default version 70000 the player holds one item at a time, yet both files are
        // fetched in turn before the mode falls back to not playing.
        assertEquals(1, TvActivity.player.getMediaItemCount());
        host.assertReceived(standIn, "/stream\\?f=music%2Fa.mp3&.*");
        host.assertReceived(standIn, "/stream\\?f=music%2Fb.mp3&.*");
        assertTrue(host.playUntil(() -> TvActivity.mediaMode == TvActivity.MEDIA_NOT_PLAYING, Duration.ofSeconds(10)));
        host.controller.pause().stop();
        assertNull(TvActivity.player);

        host = Host.startAsDonator(standIn);
        // The first entry is a live channel URL, not a /stream file; only the b.mp3 item is
        // expected in the player.
        host.activity.ProcessJsonActivity(new JSONObject("{\"playlistType\":\"music\",\"playlist\":[{\"url\":\"/live?channel_id=101\"},"
                + "{\"url\":\"/stream?f=music%2Fb.mp3\"}]}"));
        assertEquals(1, TvActivity.player.getMediaItemCount());
        host.assertReceived(standIn, "/stream\\?f=music%2Fb.mp3&.*");
        host.controller.pause().stop();

        // At version 60000 the same playlist loads as one list of two items, and next and previous
        // move the current index.
        standIn.version = 60000;
        host = Host.startAsDonator(standIn);
        host.key(KeyEvent.KEYCODE_ENTER, false);
        assertEquals(2, TvActivity.player.getMediaItemCount());
        host.key(KeyEvent.KEYCODE_MEDIA_NEXT, false);
        assertEquals(1, TvActivity.player.getCurrentMediaItemIndex());
        host.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS, false);
        assertEquals(0, TvActivity.player.getCurrentMediaItemIndex());
    }
}
