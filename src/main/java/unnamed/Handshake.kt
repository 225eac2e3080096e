/*
 * attempt runs one handshake on SpeedTest's client and API host: GET the challenge, store it and
 * attest the key through AttestationKeys, then POST the device report with timestamp, nonce and
 * signature headers. sign turns the keystore's DER signature into the fixed r||s form. One shared
 * instance holds the outcome, with code and detail volatile so other threads read the latest
 * values.
 */
package unnamed

import android.util.Base64
import com.tencent.mmkv.MMKV
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.IOException
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.util.concurrent.CountDownLatch

/**
 * The security handshake with the API host: fetch a challenge, attest the device key with it, then
 * enrol by POSTing the device report signed with that key (ES256, r||s). After a failed attempt,
 * code says what failed (CHAL, ENRL, SRV, EXCP, or NET for the network) and detail how.
 */
class Handshake {
    @JvmField val terminalLatch = CountDownLatch(1)
    @JvmField var failureCount = 0
    @JvmField var failedAt = 0L
    @JvmField @Volatile var code: String? = null
    @JvmField @Volatile var detail: String? = null

    fun attempt(): Boolean {
        // Both are cleared first, so a successful attempt leaves them null.
        code = null
        detail = null
        // These two lines sit outside the try, so a failure here goes to the caller instead of
        // becoming a code.
        val host = SpeedTest.getApiHost()
        val client = SpeedTest.probeRunner!!.client
        return try {
            val challenge = client.newCall(Request.Builder().url("$host/api/sec/challenge").build()).execute().use {
                val body = it.body()?.string().orEmpty()
                // fail's return inside use leaves attempt itself, and use still closes the
                // response; 5xx gives SRV, any other status without a challenge gives CHAL.
                if (it.code() >= 500) return fail("SRV", "challenge HTTP ${it.code()}")
                val value = if (it.isSuccessful) JSONObject(body).optString("challenge") else ""
                if (value.isEmpty()) return fail("CHAL", "challenge HTTP ${it.code()} $body".trim())
                value
            }
            // Stored so later calls that pass no challenge, such as AttestationKeys.getInstance,
            // keep using this one.
            MMKV.mmkvWithID("sec_identity", MMKV.MULTI_PROCESS_MODE).putString("att_challenge", challenge)
            val keys = AttestationKeys.getInstance()
            // getInstance makes a key only where none exists; ensureAttestation then makes it
            // again when the challenge differs.
            synchronized(keys) { keys.ensureAttestation(challenge) }

            val url = HttpUrl.get("$host/api/sec/enroll")
            val body = DeviceIntegrity.buildDeviceIntegrityJson().toString().toByteArray()
            val ts = System.currentTimeMillis()
            // 16 random bytes as 32 lowercase hex characters; %02x turns a negative byte into its
            // two-digit unsigned form.
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            // The signed string uses the same ts, nonce and body bytes that go into the headers
            // and request body.
            val signing = DeviceIntegrity.buildSigningString("POST", url, body, ts, nonce)
            val request = Request.Builder().url(url)
                .header("X-Timestamp", ts.toString())
                .header("X-Nonce", nonce)
                .header("X-Signature", Base64.encodeToString(sign(signing.toByteArray()), Base64.NO_WRAP))
                .post(RequestBody.create(MediaType.get("application/json"), body))
                .build()
            client.newCall(request).execute().use {
                val answer = it.body()?.string().orEmpty()
                when {
                    it.isSuccessful -> true
                    it.code() >= 500 -> fail("SRV", "enroll HTTP ${it.code()} $answer".trim())
                    else -> fail("ENRL", "enroll HTTP ${it.code()} $answer".trim())
                }
            }
        } catch (e: IOException) {
            fail("NET", e.toString())
        } catch (e: Exception) {
            fail("EXCP", e.toString())
        }
    }

    private fun fail(code: String, detail: String): Boolean {
        this.code = code
        this.detail = detail
        return false
    }

    companion object {
        private val instance = Handshake()

        @JvmStatic
        fun get(): Handshake = instance

        /** SHA256withECDSA with the device key, as 64 bytes r||s rather than DER. */
        @JvmStatic
        fun sign(data: ByteArray): ByteArray {
            val key = AttestationKeys.keyStore().getKey(AttestationKeys.ALIAS, null) as PrivateKey
            val der = Signature.getInstance("SHA256withECDSA").run {
                initSign(key)
                update(data)
                sign()
            }
            val r = DeviceIntegrity.parseDerInteger(der, 2)
            // P-256 signatures keep one-byte DER lengths: r starts after the SEQUENCE's tag and
            // length at 2, and s after r's own tag, length and r.size bytes.
            val s = DeviceIntegrity.parseDerInteger(der, 2 + 2 + r.size)
            // r fills bytes 0 to 31 and s bytes 32 to 63.
            return ByteArray(64).also {
                DeviceIntegrity.copyUnsignedInto(r, 0, it)
                DeviceIntegrity.copyUnsignedInto(s, 32, it)
            }
        }
    }
}
