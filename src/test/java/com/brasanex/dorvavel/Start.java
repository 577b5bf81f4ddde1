/*
 * Runs the app for a scripted session. Each input step is parsed and handed to the host, followed
 * by one second of playback. The window is then saved as a numbered PNG, and a line is printed
 * naming the file, any new toast, and the title of any open dialog.
 */
package com.brasanex.dorvavel;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts TvActivity in Robolectric, as the README's start does, and delivers the inputs given in
 * the system property "input", one at a time, saving the window after each to target/screens:
 * key:NAME (a key such as DPAD_DOWN, ENTER, BACK, 5 or PROG_RED), long:NAME (a long press),
 * tap:X,Y and double:X,Y (window pixels), swipe:left|right|up|down, wheel:-1|1, wait:SECONDS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        Host host = Host.start();
        String input = System.getProperty("input", "").trim();
        // An empty or blank property gives no steps, so only the start screen is saved.
        String[] steps = input.isEmpty() ? new String[0] : input.split("\\s+");
        report(host, 0, "start");
        for (int i = 0; i < steps.length; i++) {
            // Splitting at the first colon only keeps the argument whole, so tap:100,200 gives tap
            // and 100,200.
            String[] step = steps[i].split(":", 2);
            String[] xy = step.length > 1 ? step[1].split(",") : new String[0];
            switch (step[0]) {
                case "key":
                case "long":
                    // The name gets a KEYCODE_ prefix, so key:DPAD_DOWN looks up
                    // KEYCODE_DPAD_DOWN; only long sets the long-press flag.
                    host.key(KeyEvent.keyCodeFromString("KEYCODE_" + step[1]), step[0].equals("long"));
                    break;
                case "tap":
                    host.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                    break;
                case "double":
                    host.doubleTap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                    break;
                case "swipe":
                    // Swipes start at the window centre, 640,360, and move 400 px sideways or 300
                    // px up or down; any other word gives a swipe of zero length.
                    float dx = step[1].equals("left") ? -400 : step[1].equals("right") ? 400 : 0;
                    float dy = step[1].equals("up") ? -300 : step[1].equals("down") ? 300 : 0;
                    host.swipe(640, 360, 640 + dx, 360 + dy);
                    break;
                case "wheel":
                    host.wheel(Float.parseFloat(step[1]));
                    break;
                case "wait":
                    host.play(Duration.ofSeconds(Long.parseLong(step[1])));
                    break;
                default:
                    throw new IllegalArgumentException("unknown input " + steps[i]);
            }
            host.play(Duration.ofSeconds(1));
            report(host, i + 1, steps[i]);
        }
    }

    /**
     * Holds the toast count at the last report, so a toast is printed only when one has been shown
     * since then.
     */
    private static int toasts = 0;

    private static void report(Host host, int index, String step) throws Exception {
        // Characters other than letters, digits, _ and - become _, so step 3 tap:100,200 is saved
        // as 03-tap_100_200.png.
        File file = host.save(new File("target/screens", String.format("%02d-%s.png", index, step.replaceAll("[^A-Za-z0-9_-]", "_"))));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog != null && dialog.isShowing() ? dialog.findViewById(androidx.appcompat.R.id.alertTitle) : null;
        System.out.printf("%s -> %s%s%s%n", step, file.getAbsolutePath(),
                ShadowToast.shownToastCount() == toasts ? "" : "  toast: " + ShadowToast.getTextOfLatestToast(),
                title == null ? "" : "  dialog: " + title.getText());
        toasts = ShadowToast.shownToastCount();
    }
}
