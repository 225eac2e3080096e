/*
 * start drives the whole launch as one Robolectric test: device set-up, server, SplashActivity,
 * then rounds of idle, which advances real time and the main looper together, each followed by
 * checks for started services, a new activity or a showing dialog. show prints each screen through
 * the recursive texts walk and saves its PNG; the screens counter is the only state they share and
 * numbers both the printed header and the file name.
 */
package com.talreria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talreria.open.ui.MainActivity;
import com.talreria.open.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.StandInServer;
import unnamed.DeviceIntegrity;

/**
 * The start command: runs the app as Android would under Robolectric. App comes from the manifest,
 * SplashActivity is launched, and the host plays the OS and the user: it taps the permission
 * button and Allow, starts what the app starts, and prints each screen with a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int screens;

    @Test
    public void start() throws Exception {
        AndroidHost.installDevice();
        StandInServer server = AndroidHost.serve(new StandInServer());
        // setup() takes the activity through create, start and resume, so it is laid out and on
        // screen; front then names whichever activity is shown.
        Activity front = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(front);
        // One second of real and looper time lets the splash move on before the second screen is
        // printed.
        idle(1000);
        show(front);
        System.out.println("== device report\n" + DeviceIntegrity.buildDeviceIntegrityJson().toString(2));

        SplashActivity splash = (SplashActivity) front;
        splash.permissionButton.performClick();
        idle(100);
        // idle(100) first lets the click post its permission request; where none is pending, the
        // answer returns false and nothing is granted.
        AndroidHost.answerPermissionRequest(splash, true);
        CharSequence title = splash.titleView.getText();
        // At most 600 rounds of 100 ms, about a minute; the loop ends early once MainActivity has
        // been built or a dialog is showing.
        for (int i = 0; i < 600 && front == splash; i++) {
            idle(100);
            // A screen is printed only when the splash title changes, not every round.
            if (!title.equals(splash.titleView.getText())) {
                title = splash.titleView.getText();
                show(front);
            }
            AndroidHost.runStartedServices();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                // getNextStartedActivity takes the intent off the queue, so a started activity
                // that is not MainActivity is dropped.
                front = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            } else if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                break;
            }
        }
        show(front);
        AndroidHost.destroyServices();
        server.stop();
    }

    private static void idle(long millis) throws InterruptedException {
        // Each step sleeps 50 ms of real time for background threads and advances the looper by as
        // much; millis is rounded up, so idle(120) runs three steps, 150 ms.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Prints the front activity, its visible texts and any dialog's, and saves the screen as a PNG. */
    private void show(Activity activity) throws Exception {
        StringBuilder out = new StringBuilder("== screen " + (++screens) + ": " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which a view not yet laid out has, so each
        // side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // The dialog is drawn centred over the activity: a 1080x1920 bitmap and an 800x400
            // dialog give translate(140, 760).
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File png = new File("target/screens/screen-" + screens + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.append("  png: ").append(png.getPath());
        System.out.println(out);
    }

    private static void texts(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  \"").append(((TextView) view).getText()).append("\"\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
