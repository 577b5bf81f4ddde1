/*
 * Checks recordings, library video files and live TV played through TvActivity against a
 * NextPvrStandIn server, which the @Before step starts together with a donator host. Tests open an
 * entry on the server's screens or hand ProcessJsonActivity an activity directly. They then assert
 * on TvActivity's static player, mode, range and seek fields, on toasts, and on the request lines
 * the server logged. Position reports go to the server as /control?media=N, which it stores for
 * each file and sends back as recording_resume when that entry opens again.
 */
package com.brasanex.dorvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.time.Duration;
import java.util.Arrays;

import nextpvr.NextPvrStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Recordings, video files and live TV. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    NextPvrStandIn standIn;
    Host host;

    @Before
    public void startServer() throws Exception {
        standIn = Host.standIn("127.0.0.10", 18874);
        host = Host.startAsDonator(standIn);
    }

    @After
    public void stopServer() throws InterruptedException {
        standIn.stop();
    }

    @Test
    public void aRecordingPlaysReportsItsPositionResumesAndStops() throws Exception {
        host.open(0, 0);
        assertEquals(TvActivity.MEDIA_VIDEO, TvActivity.mediaMode);
        host.assertReceived(standIn, "/live\\?recording_id=1&.*");
        host.assertReceived(standIn, "/control\\?sid=\\w+&media=[3-5]&activity=json");

        host.key(KeyEvent.KEYCODE_BACK, false);
        assertNull(TvActivity.player);
        assertEquals(TvActivity.MEDIA_NOT_PLAYING, TvActivity.mediaMode);
        // After stop, the emulated screen view shows the background image the client holds.
        assertSame(TvActivity.nextpvrClient.background, ((ImageView) host.activity.findViewById(R.id.emulate)).getBackground());

        // Clearing the log leaves only requests from the reopened recording for the checks below.
        standIn.received.clear();
        host.key(KeyEvent.KEYCODE_ENTER, false);
        host.assertReceived(standIn, "/control\\?sid=\\w+&media=[4-6]&activity=json");
        // No report of 0 to 2 seconds means playback restarted from the stored resume point, not
        // from the beginning.
        assertTrue(standIn.received.stream().noneMatch(line -> line.matches("/control\\?sid=\\w+&media=[012]&activity=json")));
        assertTrue(host.playUntil(() -> TvActivity.player == null, Duration.ofSeconds(10)));
        // The server saw Enter as its Return code 13. It then saw a media stop once the recording
        // played to its end and the player was released.
        assertEquals(Arrays.asList(13, MVP.MEDIA_STOP), Host.keys(standIn));
    }

    @Test
    public void aTsVideoFileResumesThroughItsByteRange() throws Exception {
        host.open(1, 1);
        host.assertReceived(standIn, "/stream\\?f=videos%2Fnews.ts&.*");
        host.assertReceived(standIn, "/control\\?sid=\\w+&media=[3-5]&activity=json");
        host.key(KeyEvent.KEYCODE_BACK, false);
        standIn.received.clear();

        // On reopen the server adds recording_resume and, for a .ts file, a byte range: the resume
        // seconds scaled by the file's length over its PTS duration, rounded down to a multiple of
        // 188. For example, 3 s of a 6000 ms file of 188000 bytes gives 94000.
        host.key(KeyEvent.KEYCODE_ENTER, false);
        assertTrue(TvActivity.range.matches("bytes=\\d+-"));
        // Resuming is done once the client has cleared both range and seek_to; the content
        // position then shows playback began at least 3 s in.
        assertTrue(host.playUntil(() -> TvActivity.range == null && TvActivity.seek_to == 0, Duration.ofSeconds(5)));
        assertTrue(TvActivity.player.getContentPosition() >= 3000);
    }

    @Test
    public void liveTvRunsInTimeshiftSkipsAndKeepsSubtitlesOnAChannelChange() throws Exception {
        host.open(2, 0);
        assertEquals(TvActivity.MEDIA_TIMESHIFT, TvActivity.mediaMode);
        host.assertReceived(standIn, "/service\\?method=channel.stream.start&channel_id=1&.*");
        host.assertReceived(standIn, "/live\\?channel_id=1&sid=\\w+&range=0-");
        host.assertReceived(standIn, "/control\\?sid=\\w+&media=[1-3]&activity=json&lease=true");

        // A skip back in timeshift makes the client ask for the stream info and then reopen the
        // live stream at a later byte offset.
        host.key(KeyEvent.KEYCODE_DPAD_LEFT, false);
        host.assertReceived(standIn, "/service\\?method=channel.stream.info&sid=\\w+");
        host.assertReceived(standIn, "/live\\?channel_id=1&sid=\\w+&range=20772-");

        host.activity.setAudioTrack(androidx.media3.common.C.TRACK_TYPE_TEXT, "Enable");
        // Up while a channel plays makes the server step to the next channel and send a new open
        // activity. The subtitles enabled just before must stay on, and the mode must stay
        // timeshift.
        host.key(KeyEvent.KEYCODE_DPAD_UP, false);
        host.play(Duration.ofMillis(500));
        assertEquals(TvActivity.MEDIA_TIMESHIFT, TvActivity.mediaMode);
        assertTrue(host.activity.enableSubtitle);

        host.key(KeyEvent.KEYCODE_BACK, false);
        host.assertReceived(standIn, "/service\\?method=channel.stream.stop&.*");
    }

    @Test
    public void tsFilesWithoutARangeStartFromTheBeginning() throws Exception {
        // A skip_to on a library .ts stream with no range only brings a toast; the file is still
        // streamed.
        host.activity.ProcessJsonActivity(new JSONObject("{\"url\":\"/stream?x=1&f=videos%2Fnews.ts\",\"skip_to\":3}"));
        assertEquals("Cannot resume library ts file", ShadowToast.getTextOfLatestToast());
        host.assertReceived(standIn, "/stream\\?f=videos%2Fnews.ts&.*");
        host.play(Duration.ofMillis(500));

        host.activity.ProcessJsonActivity(new JSONObject("{\"url\":\"/stream?f=videos%2Fnews.ts\",\"skip_to\":3}"));
        assertEquals("ts file without range", ShadowToast.getTextOfLatestToast());
        host.key(KeyEvent.KEYCODE_MEDIA_STOP, false);

        TvActivity.mediaMode = TvActivity.MEDIA_NOT_PLAYING;
        // The upper-case .TS name is still treated as a ts file.
        host.activity.ProcessJsonActivity(new JSONObject("{\"url\":\"x\",\"file\":\"videos/news.TS\",\"recording_resume\":754}"));
        assertEquals("Cannot resume ts file without range 12", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecordingStillRecordingGrowsAndAFailedChannelIsReported() throws Exception {
        host.activity.ProcessJsonActivity(new JSONObject("{\"url\":\"x\",\"recording_id\":\"1\",\"recording_status\":\"recording\"}"));
        // A recording_status of recording adds growing=true to the live request.
        host.assertReceived(standIn, "/live\\?recording_id=1&growing=true&.*");
        host.key(KeyEvent.KEYCODE_MEDIA_STOP, false);

        TvActivity.mediaMode = TvActivity.MEDIA_NOT_PLAYING;
        // The server has no channel 9, so channel.stream.start answers Failed with msg No signal,
        // and the client returns that text in its stop report.
        host.activity.ProcessJsonActivity(new JSONObject("{\"url\":\"x\",\"channel_id\":\"9\"}"));
        host.assertReceived(standIn, "/control\\?sid=\\w+&media=stop&message=No signal");

        standIn.stop();
        host.activity.ProcessJsonActivity(new JSONObject("{\"url\":\"x\",\"channel_id\":\"1\"}"));
        assertEquals(TvActivity.MEDIA_NOT_PLAYING, TvActivity.mediaMode);
    }

    @Test
    public void aFileThatStartsWhileARecordingPlaysReleasesTheRecordingsPlayer() throws Exception {
        host.open(0, 0);
        ExoPlayer recording = TvActivity.player;
        assertTrue(host.playUntil(recording::isPlaying, Duration.ofSeconds(5)));
        host.activity.ProcessJsonActivity(new JSONObject("{\"url\":\"x\",\"file\":\"videos/holiday.mp4\"}"));
        host.assertReceived(standIn, "/stream\\?f=videos%2Fholiday.mp4&.*");
        // Starting the file must release the recording's player and leave it idle, so the two do
        // not play together.
        assertEquals(Player.STATE_IDLE, recording.getPlaybackState());
    }
}
