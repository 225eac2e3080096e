/*
 * Robolectric tests of the VPN core wait. VpkCoreTask runs waitForVpkCore on its own thread while
 * the test plays the OS, creating the services the app started and draining the main looper. The
 * tests check that the core comes up and listens, that ports stored in MMKV move both the core and
 * the check, and that with nothing created the wait gives up after ten start requests. stopCore
 * destroys the services and clears both port keys after each test.
 */
package com.talreria.open.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talreria.host.AndroidHost;
import com.talreria.open.ui.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import unnamed.VpkCoreTask;
import unnamed.VpnStatus;

@RunWith(RobolectricTestRunner.class)
public class VpnCoreWaitTest {
    private final SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).create().get();

    @After
    public void stopCore() {
        AndroidHost.destroyServices();
        LocalVPNService.mmkv.removeValueForKey("vpk_port_control");
        LocalVPNService.mmkv.removeValueForKey("vpk_port_proxy");
    }

    /** Runs VpkCoreTask while playing the OS: services the app starts are created and started. */
    private boolean waitForCore() throws InterruptedException {
        boolean[] result = new boolean[1];
        boolean[] done = new boolean[1];
        new Thread(new VpkCoreTask(activity, result, done, 1)).start();
        // Polls every 50 ms for at most 300 rounds, about 15 seconds, and then requires that the
        // task has finished.
        for (int i = 0; i < 300 && !done[0]; i++) {
            Thread.sleep(50);
            // Creating the started services on each round lets the core come up while the task is
            // still waiting.
            AndroidHost.runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
        return result[0];
    }

    private static boolean listening(int port) {
        // A successful loopback connection means something is listening on that port.
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void waitStartsTheServiceWhoseCoreItThenReaches() throws Exception {
        assertFalse(VpnStatus.isRunning(activity));
        assertTrue(waitForCore());
        assertTrue(VpnStatus.isRunning(activity));
        assertTrue(listening(LocalVPNService.defaultProxyPort));

        AndroidHost.destroyServices();
        // The running flag follows the service: it drops once the services are destroyed.
        assertFalse(VpnStatus.isRunning(activity));
        assertFalse(listening(LocalVPNService.defaultControlPort));
    }

    @Test
    public void portsSetInMmkvMoveTheCoreAndTheCheckTogether() throws Exception {
        LocalVPNService.mmkv.encode("vpk_port_control", 17821);
        LocalVPNService.mmkv.encode("vpk_port_proxy", 17822);
        assertTrue(waitForCore());
        assertTrue(listening(17821) && listening(17822));
        // With both ports set in MMKV, the default control port stays unused.
        assertFalse(listening(LocalVPNService.defaultControlPort));
    }

    @Test
    public void withNothingListeningItGivesUpAfterTenTries() {
        assertFalse(activity.waitForVpkCore());
        int starts = 0;
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) starts++;
        assertEquals(10, starts);
    }
}
