package com.talreria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Resources;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import com.talreria.open.service.LocalVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import server.StandInServer;
import unnamed.AppContext;
import unnamed.ProbeConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The OS's part around the app under Robolectric: the device's key store, the OS's storage permission
 * group, runtime permissions that start out not granted and are answered when the app asks (a user
 * tapping Allow or Deny), and services the app starts.
 */
public final class AndroidHost {
    private static final List<ServiceController<LocalVPNService>> services = new ArrayList<>();

    private AndroidHost() {
    }

    /**
     * A fresh device: AndroidKeyStore installed, the OS's storage permission group with its label
     * (Robolectric's package manager lacks it), and the storage permission not yet granted.
     */
    public static void installDevice() {
        AndroidKeyStoreProvider.install();
        PermissionGroupInfo storage = new PermissionGroupInfo();
        storage.name = "android.permission-group.STORAGE";
        storage.packageName = "android";
        storage.labelRes = Resources.getSystem().getIdentifier("permgrouplab_storage", "string", "android");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionGroupInfo(storage);
        setGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
    }

    /**
     * Grants or revokes a manifest permission, as the user would in the system's settings.
     * Robolectric's PackageManager counts every permission the app requests as granted to the app
     * itself, so a revoked one is taken off that list and put back when it is granted.
     */
    public static void setGranted(String permission, boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        requested.remove(permission);
        if (granted) {
            requested.add(permission);
            shadowOf(app).grantPermissions(permission);
        } else {
            shadowOf(app).denyPermissions(permission);
        }
        info.requestedPermissions = requested.toArray(new String[0]);
        info.requestedPermissionsFlags = new int[requested.size()];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
    }

    /**
     * Answers the activity's pending permission request with Allow or Deny, through the result
     * dispatch the OS uses, which lets the activity ask again; false where there is none.
     */
    public static boolean answerPermissionRequest(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return false;
        int[] results = new int[request.requestedPermissions.length];
        for (String permission : request.requestedPermissions) {
            setGranted(permission, allow);
        }
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        return true;
    }

    /** Stops the services started by runStartedServices, as the OS does when it kills them. */
    public static void destroyServices() {
        for (ServiceController<LocalVPNService> service : services) {
            service.destroy();
        }
        services.clear();
    }

    /** Creates and starts the VPN service for each start the app asked for; false where there was none. */
    public static boolean runStartedServices() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (LocalVPNService.class.getName().equals(intent.getComponent().getClassName())) {
                services.add(Robolectric.buildService(LocalVPNService.class, intent).create().startCommand(0, 1));
                started = true;
            }
        }
        return started;
    }

    /** Starts the stand-in server on the ports the app's settings name. */
    public static StandInServer serve(StandInServer server) throws Exception {
        server.start(ProbeConfig.load(RuntimeEnvironment.getApplication()));
        return server;
    }

    /** Waits until the app's start-up init has finished, running the main looper meanwhile. */
    public static void awaitAppInit() throws InterruptedException {
        boolean[] done = new boolean[1];
        AppContext.INSTANCE.runAfterInit(() -> done[0] = true);
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
