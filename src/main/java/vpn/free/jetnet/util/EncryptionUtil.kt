/*
 * Decrypts Base64 AES text. The key's UTF-8 byte length selects AES-128, 192 or 256. Any other
 * length fails in init, and a wrong key or damaged data fails in doFinal.
 */
package vpn.free.jetnet.util

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object EncryptionUtil {
    /** data: Base64 of AES/ECB/PKCS5Padding ciphertext; key: 16, 24 or 32 bytes of UTF-8. */
    fun decrypt(data: String, key: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
        return String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), Charsets.UTF_8)
    }
}
