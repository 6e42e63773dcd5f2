/*
 * Runs the launcher as a guided walkthrough rather than an assertion test: it clears the recorded
 * engine calls, starts SteamServer, optionally fakes the device, then builds Launch and shows it.
 * show() prints each shown, non-empty text with its screen position and size and renders the view
 * tree with native graphics into a PNG. Each requested click is pressed in order, and the next
 * screen is picked as a newly started activity with a named class, else a showing dialog, else the
 * same activity again. The recorded engine calls are printed at the end.
 */
package org.zallerex.port.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.zallerex.stubs.EngineShadow;
import org.zallerex.stubs.SteamServer;

/**
 * Starts the app as a person would see it (mvn -q test -Pstart), with the Steam stand-in up: prints every visible text with
 * its bounds, saves each screen as target/screen-N.png, and presses the buttons named in
 * -Dstart.clicks=A,B,... in turn, following the screens and dialogs they open;
 * -Dstart.device=MANUFACTURER,MODEL,SDK_INT plays another device. Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Grows by one per show() call across the whole run, so files are screen-0.png, screen-1.png
     * and so on.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        EngineShadow.reset();
        SteamServer.start();
        // -Dstart.device=MANUFACTURER,MODEL,SDK_INT plays another device.
        String[] device = System.getProperty("start.device", "").split(",");
        // An unset property splits into one empty string, so only exactly three parts change
        // anything; a non-numeric SDK part makes parseInt throw.
        if (device.length == 3) {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", device[0]);
            ReflectionHelpers.setStaticField(Build.class, "MODEL", device[1]);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.parseInt(device[2]));
        }
        Activity activity = Robolectric.buildActivity(Launch.class).setup().windowFocusChanged(true).get();
        settle();
        View screen = show(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        // An unset property yields one empty string, which the isEmpty check skips.
        for (String click : System.getProperty("start.clicks", "").split(",")) {
            if (click.isEmpty()) continue;
            // The trimmed name must equal a shown text on the current screen exactly; a missing
            // one is reported and the walk moves on.
            TextView target = LaunchTest.find(screen, click.trim());
            if (target == null) {
                System.out.println("No visible button \"" + click + "\"");
                continue;
            }
            System.out.println("> " + click);
            target.performClick();
            settle();
            // Only a started activity that names a class is followed; a permission request is not a screen.
            Intent next = shadowOf(activity).getNextStartedActivity();
            while (next != null && next.getComponent() == null) next = shadowOf(activity).getNextStartedActivity();
            // The latest dialog may come from an earlier click, so it is used only when no
            // activity started and it is still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (next != null) {
                // The new activity is built from the started intent itself, so its extras reach
                // it; later clicks search it and its started activities.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().windowFocusChanged(true).get();
                settle();
                screen = show(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
            } else if (dialog != null && dialog.isShowing()) {
                screen = show(dialog.getWindow().getDecorView(), "dialog");
            } else {
                screen = show(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
            }
        }
        System.out.println("Engine stand-in received: " + EngineShadow.calls);
    }

    /**
     * 100 rounds give 1.6 s of looper time and about 1 s of real time, letting background threads
     * post results that the next looper round runs.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private View show(View root, String name) throws Exception {
        File file = new File("target/screen-" + shot++ + ".png");
        System.out.println("== " + name + " (" + file + ")");
        print(root);
        // Bitmap.createBitmap throws for a zero width or height, as with a view never laid out, so
        // each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return root;
    }

    private static void print(View view) {
        // A hidden view returns before its children, since none of them can be shown either.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            // Line breaks in the text become " / " so each view prints on one line.
            System.out.println("  [" + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight() + "] "
                + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
