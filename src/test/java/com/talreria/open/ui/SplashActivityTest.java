/*
 * Tests SplashActivity's start-up: the version label, an image set turning in onCreate, a
 * permission panel that appears one second after resume, and the dialog shown when storage access
 * is denied. Each test calls AndroidHost.installDevice() before building the activity. Idling the
 * main looper runs the activity's posted work and animation frames.
 */
package com.talreria.open.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talreria.host.AndroidHost;
import com.talreria.open.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void startShowsVersionTurnsImageAndShowsPermissionPanelAfterOneSecond() {
        AndroidHost.installDevice();
        // Only create() runs, so the rotation can be read before start and resume.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        SplashActivity activity = controller.get();
        assertEquals("version 8.4.15", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        // Right after create the rotation is still its start value of 1, since no animation frame
        // has run.
        assertEquals(1f, activity.imageView.getRotation(), 0f);
        // Robolectric plays an endless animation through once: the image ends a full turn round.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(360f, activity.imageView.getRotation(), 0f);

        controller.start().resume();
        // The panel is posted one second after resume: at 900 ms it is still gone, and at 1000 ms
        // it shows with the request title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(View.GONE, activity.permissionLayout.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, activity.permissionLayout.getVisibility());
        assertEquals(activity.getString(R.string.request_permission_msg_title), activity.titleView.getText().toString());
    }

    @Test
    public void destroyStopsTheTurningImage() {
        AndroidHost.installDevice();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        // Destroying before the looper runs leaves the rotation at 1, so destroy must cancel the
        // animation; left running it would end at 360, as in the first test.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, controller.get().imageView.getRotation(), 0f);
    }

    @Test
    public void deniedPermissionExplainsWhyAndCancelShowsThePanelAgain() {
        AndroidHost.installDevice();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets the delayed panel appear so that its button can be clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.permissionButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.permissionLayout.setVisibility(View.GONE);   // shown again only by a denial's result

        // With the rationale flag set, a denial brings up the explaining dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(AndroidHost.answerPermissionRequest(activity, false));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.request_permission_msg_title), ((TextView) dialog.findViewById(R.id.messageText)).getText().toString());
        // The permission name is the platform's own storage group label, looked up by resource
        // name.
        int storageLabel = Resources.getSystem().getIdentifier("permgrouplab_storage", "string", "android");
        assertEquals(activity.getString(storageLabel), ((TextView) dialog.findViewById(R.id.permissionText)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_ok), ((TextView) dialog.findViewById(R.id.positiveBtn)).getText().toString());

        ((TextView) dialog.findViewById(R.id.negativeBtn)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel dismisses the dialog and shows the panel and its button again, so the user can
        // ask again.
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, activity.permissionLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.permissionButton.getVisibility());
    }
}
