package unnamed

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.tencent.mmkv.MMKV
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec

/**
 * Keeps the device's EC P-256 signing key in AndroidKeyStore, attested with a challenge: the
 * server's where one is stored, else a local random one.
 */
class AttestationKeys private constructor() {

    /**
     * Makes sure the key is attested with the given challenge, else the server's stored one, else
     * the one it already has (or a new local one); the key is made again only when that changes.
     */
    fun ensureAttestation(challenge: String?) {
        val identity = MMKV.mmkvWithID("sec_identity", MMKV.MULTI_PROCESS_MODE)
        val server = challenge ?: identity.getString("att_challenge", null)
        val current = identity.getString(KEY_CHALLENGE, null)
        val wanted = server ?: current?.takeIf { identity.getString(KEY_SOURCE, null) == "local" }
            ?: Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
        if (wanted != current || !keyStore().containsAlias(ALIAS)) {
            generate(wanted)
            identity.putString(KEY_CHALLENGE, wanted)
        }
        identity.putString(KEY_SOURCE, if (server != null) "server" else "local")
    }

    companion object {
        const val ALIAS = "vpk_device_sign_key_p0"
        private const val KEY_CHALLENGE = "att_key_challenge"
        private const val KEY_SOURCE = "att_key_challenge_source"
        private val instance = AttestationKeys()

        /** The keys, with the signing key made where it is missing. */
        @JvmStatic
        @Synchronized
        fun getInstance(): AttestationKeys {
            if (!keyStore().containsAlias(ALIAS)) {
                instance.ensureAttestation(null)
            }
            return instance
        }

        /** The signing key's certificate chain, each certificate as Base64 DER. */
        @JvmStatic
        fun getCertChain(): List<String> =
            keyStore().getCertificateChain(ALIAS)?.map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) } ?: emptyList()

        @JvmStatic
        fun isChallengeFromServer(): Boolean =
            MMKV.mmkvWithID("sec_identity", MMKV.MULTI_PROCESS_MODE).getString(KEY_SOURCE, null) == "server"

        @JvmStatic
        fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        private fun generate(challenge: String) {
            val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challenge.toByteArray())
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(spec.build())
                generateKeyPair()
            }
        }
    }
}
