/*
 * Checks the JSON report from DeviceIntegrity.buildDeviceIntegrityJson(). It holds a PEM public
 * key for the keystore signing key, an attestation block, a three-tier device fingerprint, risk
 * checks and request parameters. Before each test AndroidHost.installDevice() prepares the device.
 * The tests then change keystore entries, Build fields, MMKV values or sensor events and build
 * again. This shows that the key persists between builds and that each fingerprint tier and risk
 * category is computed on its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Base64;

import com.talreria.host.AndroidHost;
import com.talreria.open.http.WebParams;
import com.tencent.mmkv.MMKV;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceReportTest {
    @Before
    public void device() {
        AndroidHost.installDevice();
    }

    @Test
    public void reportCarriesKeyAttestationFingerprintRiskAndParams() throws Exception {
        JSONObject report = DeviceIntegrity.buildDeviceIntegrityJson();

        // The header with its newline is 27 characters and the footer with both newlines is 26.
        // The substring below is therefore exactly the base64 body, wrapped at no more than 64
        // characters per line.
        String pem = report.getString("pubkey");
        assertTrue(pem.startsWith("-----BEGIN PUBLIC KEY-----\n") && pem.endsWith("\n-----END PUBLIC KEY-----\n"));
        String body = pem.substring(27, pem.length() - 26);
        for (String line : body.split("\n")) {
            assertTrue(line.length() <= 64);
        }
        byte[] der = Base64.decode(body, Base64.DEFAULT);
        // The decoded body must equal the encoded public key of the certificate under alias
        // vpk_device_sign_key_p0, compared as unwrapped base64.
        assertEquals(Base64.encodeToString(AttestationKeys.keyStore().getCertificate("vpk_device_sign_key_p0").getPublicKey().getEncoded(), Base64.NO_WRAP),
                Base64.encodeToString(der, Base64.NO_WRAP));
        assertEquals("ES256", report.getString("alg"));

        JSONObject fingerprint = report.getJSONObject("fingerprint");
        assertTrue(fingerprint.getJSONObject("strong").has("abis"));
        assertEquals(App.instance.deviceInfo.getDeviceId(), fingerprint.getJSONObject("mid").getString("did"));
        assertTrue(fingerprint.getJSONObject("weak").has("model"));

        JSONObject attestation = report.getJSONObject("attestation");
        // A one-certificate chain counts as not present; with no server challenge stored yet, the
        // source is local.
        assertFalse(attestation.getBoolean("present"));
        assertEquals(1, attestation.getInt("count"));
        assertEquals("local", attestation.getString("challengeSource"));

        JSONObject risk = report.getJSONObject("risk");
        assertFalse(risk.getBoolean("nativeChecked"));
        assertEquals(-1, risk.getJSONObject("sig").getInt("status"));
        assertFalse(risk.getJSONObject("noise").getBoolean("ready"));

        // Each of these parameters is copied into the report as a top-level field with the same
        // value.
        Map<String, String> params = WebParams.get();
        for (String key : new String[]{"did", "cid", "avn", "av", "pkg"}) {
            assertEquals(params.get(key), report.getString(key));
        }
    }

    @Test
    public void serverChallengeIsUsedAndTheKeyIsRemadeOnlyWhenTheChallengeChanges() throws Exception {
        // Two builds with no new challenge return the same key.
        String first = DeviceIntegrity.buildDeviceIntegrityJson().getString("pubkey");
        assertEquals(first, DeviceIntegrity.buildDeviceIntegrityJson().getString("pubkey"));

        // As the handshake does: the server's challenge is stored, then the key is attested with it.
        MMKV.mmkvWithID("sec_identity", MMKV.MULTI_PROCESS_MODE).putString("att_challenge", "server-nonce");
        // Afterwards the report names the server as source, echoes the stored nonce and carries a
        // new key, which stays the same on the next build.
        AttestationKeys.getInstance().ensureAttestation(null);
        JSONObject report = DeviceIntegrity.buildDeviceIntegrityJson();
        assertEquals("server", report.getJSONObject("attestation").getString("challengeSource"));
        assertEquals("server-nonce", report.getJSONObject("attestation").getString("challenge"));
        assertNotEquals(first, report.getString("pubkey"));
        assertEquals(report.getString("pubkey"), DeviceIntegrity.buildDeviceIntegrityJson().getString("pubkey"));
    }

    @Test
    public void attestationIsPresentOnlyForAChainLongerThanOne() throws Exception {
        // The first build creates the key; the entry is then rewritten with the same private key
        // and a chain holding the leaf twice.
        DeviceIntegrity.buildDeviceIntegrityJson();
        KeyStore ks = AttestationKeys.keyStore();
        Certificate leaf = ks.getCertificate("vpk_device_sign_key_p0");
        ks.setKeyEntry("vpk_device_sign_key_p0", (PrivateKey) ks.getKey("vpk_device_sign_key_p0", null), null,
                new Certificate[]{leaf, leaf});
        JSONObject attestation = DeviceIntegrity.buildDeviceIntegrityJson().getJSONObject("attestation");
        assertTrue(attestation.getBoolean("present"));
        assertEquals(2, attestation.getJSONArray("certChain").length());
    }

    @Test
    public void aFailingFingerprintTierDropsOnlyItself() throws Exception {
        // With no ABI list the strong tier is left out while mid and weak stay; a null DISPLAY
        // drops weak the same way. Each tier fails on its own.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", null);
        JSONObject fingerprint = DeviceIntegrity.buildDeviceIntegrityJson().getJSONObject("fingerprint");
        assertFalse(fingerprint.has("strong"));
        assertTrue(fingerprint.has("mid") && fingerprint.has("weak"));

        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", null);
        fingerprint = DeviceIntegrity.buildDeviceIntegrityJson().getJSONObject("fingerprint");
        assertFalse(fingerprint.has("weak"));
        assertTrue(fingerprint.has("strong") && fingerprint.has("mid"));
    }

    @Test
    public void eachMatchingCategoryAddsOneHit() throws Exception {
        // The fingerprint and model give emulator matches, and the tags include test-keys for the
        // root check; nothing here matches a hook framework.
        ShadowBuild.setFingerprint("generic/sdk_gphone/emulator:15");
        ShadowBuild.setModel("Android SDK built for x86 emulator");
        ShadowBuild.setTags("release-keys,test-keys");
        JSONArray hits = new JSONArray();
        assertTrue(DeviceIntegrity.checkEmulator(hits));
        assertTrue(DeviceIntegrity.checkRootIndicators(hits));
        assertFalse(DeviceIntegrity.checkHookFrameworks(hits));
        String all = hits.toString();
        // indexOf equal to lastIndexOf means a key occurs at most once, so several matches in one
        // category still add one hit. The next line proves each key occurs at all.
        assertEquals(all.indexOf("\"fp\""), all.lastIndexOf("\"fp\""));
        assertEquals(all.indexOf("\"model\""), all.lastIndexOf("\"model\""));
        assertTrue(all, all.contains("\"fp\"") && all.contains("\"model\"") && all.contains("\"test_keys\""));
    }

    @Test
    public void emptyParamsAreLeftOutOfTheReport() throws Exception {
        // An empty device id is left out rather than sent empty, while cid keeps its value of
        // 1000.
        MMKV.mmkvWithID("device_info", MMKV.MULTI_PROCESS_MODE).putString("device_id", "");
        JSONObject report = DeviceIntegrity.buildDeviceIntegrityJson();
        assertFalse(report.has("did"));
        assertEquals("1000", report.getString("cid"));
    }

    @Test
    public void flatAccelerometerReadingsAddTheSensorStaticHit() throws Exception {
        SensorManager manager = (SensorManager) App.instance.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(accelerometer);
        SensorNoiseMonitor.getInstance().start(App.instance);
        // MIN_SAMPLES identical readings of 0, 0, 9.81 carry no noise. The report marks them
        // static and adds a sensor_static hit.
        for (int i = 0; i < SensorNoiseMonitor.MIN_SAMPLES; i++) {
            shadowOf(manager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).setTimestamp(i).build());
        }
        JSONObject risk = DeviceIntegrity.buildDeviceIntegrityJson().getJSONObject("risk");
        assertTrue(risk.getJSONObject("noise").getBoolean("static"));
        assertTrue(risk.getJSONArray("hits").toString().contains("sensor_static"));
        assertTrue(risk.getBoolean("accelPresent"));
    }
}
