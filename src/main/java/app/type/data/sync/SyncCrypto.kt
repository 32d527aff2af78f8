package app.type.data.sync

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The client-side encryption of sync: the passphrase is stretched with PBKDF2-SHA-256 over the
 * space's salt into a master key; HMAC-SHA-256 of the master gives the subkeys; records are sealed
 * with AES-256-GCM, the object key as associated data, so a blob can't be moved to another key.
 * A blob is the 12-byte IV followed by the ciphertext and its 16-byte tag.
 */
object SyncCrypto {
    private const val ITERATIONS = 600_000
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    /** The slow part: callers run it on Dispatchers.Default. */
    fun deriveMaster(passphrase: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(passphrase, salt, ITERATIONS, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    fun keys(master: ByteArray): SyncKeys =
        SyncKeys(SecretKeySpec(sub(master, "type-sync-seal"), "AES"), SecretKeySpec(sub(master, "type-sync-name"), "HmacSHA256"))

    fun seal(keys: SyncKeys, aad: String, plain: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, keys.seal, GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return iv + cipher.doFinal(plain)
    }

    /** Throws AEADBadTagException when the key or [aad] is not the one the blob was sealed with. */
    fun open(keys: SyncKeys, aad: String, blob: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keys.seal, GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
    }

    /** The remote name of [uid]: "o/" + a keyed hash, the same on every device with the passphrase. */
    fun objectKey(keys: SyncKeys, uid: String): String =
        "o/" + Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(keys.name, uid.toByteArray(Charsets.UTF_8)))

    private fun sub(master: ByteArray, label: String): ByteArray =
        hmac(SecretKeySpec(master, "HmacSHA256"), label.toByteArray(Charsets.UTF_8))

    private fun hmac(key: SecretKeySpec, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(data)
}
