package com.brasanex.dorvavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewRootImpl;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextpvr.NextPvrStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The host's part, as a TV or phone plays it: starts TvActivity, delivers keys, touches and wheel
 * steps to the emulated screen one at a time, lets the clock run, and saves what the window shows.
 */
public class Host {
    public ActivityController<TvActivity> controller;
    public TvActivity activity;

    /** A NextPVR stand-in on a loopback address, serving the test media folder. */
    public static NextPvrStandIn standIn(String address, int port) throws IOException {
        NextPvrStandIn standIn = new NextPvrStandIn(address, port, new File("src/test/resources/media"));
        standIn.start();
        return standIn;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The saved server, as the settings screen saves it. */
    public static void saveServer(NextPvrStandIn standIn, String pin) {
        prefs().edit().putString("broadcast", String.format("{\"protocol\":\"http\",\"address\":\"%s\",\"port\":\"%d\",\"pin\":\"%s\"}",
                standIn.address, standIn.port, pin)).commit();
    }

    /**
     * Servers that answer discovery on a loopback address with the given replies, each time they
     * are asked, until the socket is closed.
     */
    public static DatagramSocket discoveryReplies(String address, String... replies) throws IOException {
        DatagramSocket servers = new DatagramSocket(new InetSocketAddress(address, 16891));
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket question = new DatagramPacket(new byte[512], 512);
                    servers.receive(question);
                    for (String reply : replies) {
                        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                        servers.send(new DatagramPacket(bytes, bytes.length, question.getSocketAddress()));
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        thread.setDaemon(true);
        thread.start();
        prefs().edit().putString("discovery", address).commit();
        return servers;
    }

    /** Codes the stand-in received as keys, in order. */
    public static List<Integer> keys(NextPvrStandIn standIn) {
        List<Integer> keys = new ArrayList<>();
        for (String line : standIn.received) {
            Matcher matcher = Pattern.compile("[?&]key=(\\d+)").matcher(line);
            if (line.startsWith("/control") && matcher.find()) {
                keys.add(Integer.parseInt(matcher.group(1)));
            }
        }
        return keys;
    }

    /** A start behind the licence check, by the test's own call: the stand-in says donator. */
    public static Host startAsDonator(NextPvrStandIn standIn) {
        standIn.setDonator(true);
        saveServer(standIn, standIn.pin);
        return start();
    }

    /**
     * The device's decoders: Robolectric has none, so each media type of the test media gets one
     * that passes video samples through and turns each audio frame into as much silence as it lasts,
     * enough for the player to run, report sizes and positions, and end.
     */
    static void installDecoders() {
        String[] types = {"video/mpeg2", "video/mp4v-es", "video/avc", "audio/mpeg-L2", "audio/mpeg", "audio/mp4a-latm"};
        for (String type : types) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, type);
            MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setIsEncoder(false)
                    .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                    .setColorFormats(type.startsWith("video") ? new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : new int[0])
                    .build();
            String name = "host.decoder." + type;
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build());
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(200_000, 200_000, type.startsWith("video")
                    ? (in, out) -> out.put(in) : new SilentAudioDecoder(type)));
        }
    }

    /** Gives 16-bit silence for each compressed audio frame: AAC frames hold 1024 samples, MPEG audio frames as their header says. */
    static final class SilentAudioDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        final String type;
        int channels = 1;

        SilentAudioDecoder(String type) {
            this.type = type;
        }

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
            channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
        }

        @Override
        public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
            int samples = 1024;
            if (type.startsWith("audio/mpeg") && in.remaining() >= 4) {
                int version = (in.get(in.position() + 1) >> 3) & 3;
                int layer = (in.get(in.position() + 1) >> 1) & 3;
                samples = layer == 3 ? 384 : layer == 2 || version == 3 ? 1152 : 576;
            }
            in.position(in.limit());
            out.put(new byte[samples * channels * 2]);
        }
    }

    /** A fresh start: the app's process state is new, and discovery looks on this machine only. */
    public static Host start() {
        resetProcess();
        installDecoders();
        prefs().edit().putString("discovery", prefs().getString("discovery", "127.0.0.1")).commit();
        Host host = new Host();
        host.controller = Robolectric.buildActivity(TvActivity.class).setup();
        host.activity = host.controller.get();
        host.idle(Duration.ofMillis(100));
        return host;
    }

    static void resetProcess() {
        try {
            Field instance = NextPvrClient.class.getDeclaredField("single_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        NextPvrClient.sid = null;
        TvActivity.nextpvrClient = null;
        KeyHandler.clientKeys.clear();
        TvActivity.mediaMode = TvActivity.MEDIA_NOT_PLAYING;
        TvActivity.player = null;
        TvActivity.surfaceView = null;
        TvActivity.range = null;
        TvActivity.seek_to = 0;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                    String name = element.getClassName();
                    if (name.startsWith("com.brasanex.dorvavel.") && !name.startsWith(Host.class.getName()) && !name.contains("Test")) {
                        throw new AppExit(status);
                    }
                }
            }
        });
    }

    /** Thrown in place of the app's System.exit, so that the host's JVM goes on. */
    public static class AppExit extends SecurityException {
        public final int status;

        AppExit(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    public void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Lets real and looper time run together, as media playback on its own threads needs. */
    public void play(Duration duration) throws InterruptedException {
        for (long step = 0; step < duration.toMillis(); step += 50) {
            Thread.sleep(50);
            idle(Duration.ofMillis(50));
        }
    }

    /** Plays until the condition holds, for at most the given time; says whether it came to hold. */
    public boolean playUntil(java.util.function.BooleanSupplier condition, Duration most) throws InterruptedException {
        for (long waited = 0; !condition.getAsBoolean(); waited += 50) {
            if (waited > most.toMillis()) {
                return false;
            }
            play(Duration.ofMillis(50));
        }
        return true;
    }

    /** Plays until the stand-in has received a request that matches, for at most ten seconds. */
    public void assertReceived(NextPvrStandIn standIn, String regex) throws InterruptedException {
        org.junit.Assert.assertTrue(regex + " in " + standIn.received,
                playUntil(() -> standIn.received.stream().anyMatch(line -> line.matches(regex)), Duration.ofSeconds(10)));
    }

    /** Opens an item of a kind of media on the stand-in's screens, both counted from 0 as they are listed. */
    public void open(int kind, int item) {
        for (int i = 0; i < kind; i++) {
            key(KeyEvent.KEYCODE_DPAD_DOWN, false);
        }
        key(KeyEvent.KEYCODE_ENTER, false);
        for (int i = 0; i < item; i++) {
            key(KeyEvent.KEYCODE_DPAD_DOWN, false);
        }
        key(KeyEvent.KEYCODE_ENTER, false);
    }

    /** The window that has the input: a dialog that shows, else the activity's. */
    View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
    }

    /**
     * Delivers a key as a device's input system does: the window on top has the input focus, and
     * the key goes through its ViewRootImpl's input stages, so that a D-pad key that finds no
     * focused view gives focus to the window's default focusable view and is used up doing so.
     */
    private void dispatch(KeyEvent event) {
        ViewRootImpl root = screen().getViewRootImpl();
        if (!screen().hasWindowFocus()) {
            root.windowFocusChanged(true);
        }
        root.dispatchInputEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A short press, or with longPress the repeats that make a long one, then the release. */
    public void key(int keyCode, boolean longPress) {
        key(keyCode, 0, 0, longPress);
    }

    public void key(int keyCode, int scanCode, int metaState, boolean longPress) {
        long down = SystemClock.uptimeMillis();
        dispatch(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0, metaState, 0, scanCode));
        if (longPress) {
            idle(Duration.ofMillis(500));
            dispatch(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, 1, metaState, 0,
                    scanCode, KeyEvent.FLAG_LONG_PRESS));
        }
        dispatch(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0, metaState, 0, scanCode));
        idle(Duration.ofMillis(100));
    }

    public void tap(float x, float y) {
        touch(x, y, x, y);
        idle(Duration.ofMillis(400));
    }

    public void doubleTap(float x, float y) {
        touch(x, y, x, y);
        idle(Duration.ofMillis(100));
        touch(x, y, x, y);
        idle(Duration.ofMillis(400));
    }

    /** A quick finger stroke from one point to another. */
    public void swipe(float fromX, float fromY, float toX, float toY) {
        touch(fromX, fromY, toX, toY);
        idle(Duration.ofMillis(400));
    }

    private void touch(float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        screen().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        if (fromX != toX || fromY != toY) {
            for (int step = 1; step <= 4; step++) {
                idle(Duration.ofMillis(10));
                screen().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
            }
        } else {
            idle(Duration.ofMillis(50));
        }
        screen().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** One step of a mouse wheel: -1 up, 1 down. */
    public void wheel(float steps) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, steps);
        coords[0].x = screen().getWidth() / 2f;
        coords[0].y = screen().getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen().dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, properties, coords, 0, 0,
                1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        idle(Duration.ofMillis(100));
    }

    /** Saves the window, with a dialog that shows over it, as a PNG. */
    public File save(File file) throws IOException {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((window.getWidth() - dialogView.getWidth()) / 2f, (window.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
