/*
 * Decrypts AES ciphertext given as hex text into UTF-8 strings, using one cipher made for each
 * direction. The encrypting cipher is public so callers can use it directly.
 */
package unnamed

import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** The quota file's symmetric cipher: AES under the app's fixed key; ciphertext travels as lowercase hex. */
class StringCipher {
    @JvmField
    val encryptCipher: Cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, KEY) }
    private val decryptCipher: Cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, KEY) }

    fun decrypt(hex: String): String {
        // Each two hex characters make one byte: "0aff" gives 0x0A, 0xFF. An odd trailing
        // character is ignored, and a non-hex pair throws NumberFormatException.
        val bytes = ByteArray(hex.length / 2) { i -> hex.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
        return String(decryptCipher.doFinal(bytes), StandardCharsets.UTF_8)
    }

    private companion object {
        const val TRANSFORMATION = "AES/ECB/PKCS5Padding"
        val KEY = SecretKeySpec("talreria.quota.k".toByteArray(StandardCharsets.US_ASCII), "AES")
    }
}
