/*
 * Runs SplashActivity.launchMainActivity() against StandInServer and checks the outcome:
 * MainActivity started, an alert dialog with a given message, or a failure report posted to the
 * server. The server's flags switch primary hosts, fallback hosts, public HTTP and HTTPS, and
 * enrolment on or off. Each test gets a fresh server and activity and waits for app init. Reports
 * arrive asynchronously, so they are polled. Two further tests press the dialogs' copy-log button
 * and send a hand-signed request with an altered body.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Base64;

import com.talreria.host.AndroidHost;
import com.talreria.open.R;
import com.talreria.open.ui.MainActivity;
import com.talreria.open.ui.SplashActivity;
import com.tencent.mmkv.MMKV;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    private final StandInServer server = new StandInServer();
    private SplashActivity activity;

    @Before
    public void device() throws Exception {
        AndroidHost.installDevice();
        activity = Robolectric.buildActivity(SplashActivity.class).create().get();
        AndroidHost.awaitAppInit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private StandInServer.Report awaitReport() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s in all, and returns the first report or null.
        for (int i = 0; i < 100 && server.reports.isEmpty(); i++) Thread.sleep(50);
        return server.reports.isEmpty() ? null : server.reports.get(0);
    }

    private void launchAgain() {
        // Resets isLaunching so that a second attempt runs from the same state as the first.
        activity.isLaunching = false;
        activity.launchMainActivity();
    }

    @Test
    public void successReachesMainActivity() throws Exception {
        AndroidHost.serve(server);
        activity.launchMainActivity();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(server.refusals.toString(), 0, server.refusals.size());
    }

    @Test
    public void noPublicNetworkGivesTheNoNetworkDialog() throws Exception {
        // With every host and both public probes down, the activity reports that there is no
        // network at all.
        server.primaryHosts = server.fallbackHosts = server.publicHttp = server.publicHttps = false;
        AndroidHost.serve(server);
        activity.launchMainActivity();
        assertEquals(activity.getString(R.string.network_unavailable), dialogMessage());
    }

    @Test
    public void hostsDownWithPublicHttpsUpReportsType01OnTheSecondFailureTenSecondsLater() throws Exception {
        server.primaryHosts = server.fallbackHosts = false;
        AndroidHost.serve(server);
        activity.launchMainActivity();
        assertEquals(activity.getString(R.string.network_error), dialogMessage());
        launchAgain();   // within 10 s: the same outage
        // Moving lastFailureTime back 10 000 ms makes the next failure fall ten seconds later. The
        // one-second wait gives any report from the quick repeat time to arrive, and none may.
        activity.lastFailureTime -= 10_000L;
        Thread.sleep(1000);
        assertTrue(server.reports.isEmpty());

        // This third attempt fails ten seconds after the recorded failure, so it produces a type01
        // report.
        launchAgain();
        StandInServer.Report report = awaitReport();
        assertEquals("type01", report.type);
    }

    @Test
    public void refusedEnrolmentShowsTheDialogAndReportsType04WithTheMarker() throws Exception {
        server.enrolment = false;
        AndroidHost.serve(server);
        activity.launchMainActivity();
        assertEquals("ERR_SEC_ENRL", activity.errorCode);
        assertEquals(activity.getString(R.string.security_check_failed), dialogMessage());

        StandInServer.Report report = awaitReport();
        assertEquals("type04", report.type);
        String marker = null;
        // The report body is a zip. The entry whose name starts with handshake_fail_ holds
        // errorCode= and detail= lines, and the detail carries the HTTP status and the server's
        // message.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(report.zip))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().startsWith("handshake_fail_")) marker = new String(zip.readAllBytes());
            }
        }
        assertTrue(marker, marker.contains("errorCode=ERR_SEC_ENRL\ndetail=enroll HTTP 403 enrolment refused\n"));
    }

    @Test
    public void copyLogPutsTheFailureLogWithItsDetailOnTheClipboard() {
        activity.errorCode = "ERR_SEC_SRV";
        activity.errorDetail = "challenge HTTP 500";
        // Runs case 2 of the splash task directly, after setting the fields its log reads; the
        // neutral button copies the log.
        new SplashRunnable(activity, 2).run();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String log = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The log is a numbered list: entry 2 holds the error code, entry 3 the device id and the
        // last entry, 5, the detail. The dialog stays open after copying.
        assertTrue(log, log.contains("2、错误类型: ERR_SEC_SRV\n3、设备号: " + App.instance.deviceInfo.getDeviceId()));
        assertTrue(log, log.endsWith("5、失败明细: challenge HTTP 500\n"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Case 1 of DialogRunnable logs ERR_NET_NONE and has no detail, so entry 5 is left out.
        new DialogRunnable(activity, 1).run();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        log = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(log, log.contains("ERR_NET_NONE") && !log.contains("5、"));
    }

    @Test
    public void tamperedSignatureIsRefusedByTheServer() throws Exception {
        AndroidHost.serve(server);
        String host = ProbeConfig.load(activity).hosts.get(0);
        OkHttpClient client = new OkHttpClient();
        String challenge;
        // The challenge is fetched from the first configured host, stored and used to attest the
        // key, so only the body differs from a valid request.
        try (Response response = client.newCall(new Request.Builder().url(host + "/api/sec/challenge").build()).execute()) {
            challenge = new JSONObject(response.body().string()).getString("challenge");
        }
        MMKV.mmkvWithID("sec_identity", MMKV.MULTI_PROCESS_MODE).putString("att_challenge", challenge);
        AttestationKeys.getInstance().ensureAttestation(challenge);
        HttpUrl url = HttpUrl.get(host + "/api/sec/enroll");
        String report = DeviceIntegrity.buildDeviceIntegrityJson().toString();
        byte[] body = report.getBytes();
        // The signature covers the method, URL, original body, timestamp 1 and nonce n, and the
        // headers send the same timestamp and nonce.
        String signature = Base64.encodeToString(Handshake.sign(DeviceIntegrity.buildSigningString("POST", url, body, 1L, "n").getBytes()), Base64.NO_WRAP);
        body = report.replace("robolectric", "Robolectric").getBytes();   // the body changes after signing
        Request request = new Request.Builder().url(url).header("X-Timestamp", "1").header("X-Nonce", "n")
                .header("X-Signature", signature).post(RequestBody.create(MediaType.get("application/json"), body)).build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals(403, response.code());
        }
        // The server records exactly one refusal, and its reason is the signature.
        assertEquals("[bad signature]", server.refusals.toString());
    }
}
