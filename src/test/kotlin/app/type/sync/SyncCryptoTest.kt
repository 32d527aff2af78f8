/*
 * Checks SyncCrypto's key derivation, object naming and sealing with fixed inputs: derivations
 * from the same passphrase and salt agree, a different passphrase gives different keys, and a
 * sealed blob opens only with matching keys under the object key it was sealed for.
 */
package app.type.sync

import app.type.data.sync.SyncCrypto
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncCryptoTest {
    /**
     * Fixed, so repeated derivations in the test are comparable.
     */
    private val salt = ByteArray(16) { it.toByte() }

    @Test fun samePassphraseOpensAndNamesAlikeOthersDont() {
        val keys = SyncCrypto.keys(SyncCrypto.deriveMaster("correct horse".toCharArray(), salt))
        val again = SyncCrypto.keys(SyncCrypto.deriveMaster("correct horse".toCharArray(), salt))
        val wrong = SyncCrypto.keys(SyncCrypto.deriveMaster("wrong horse".toCharArray(), salt))
        val key = SyncCrypto.objectKey(keys, "note-uid")

        // Object keys hide the uid but are the same on every device with the passphrase.
        assertTrue(key.startsWith("o/") && "note-uid" !in key)
        assertEquals(key, SyncCrypto.objectKey(again, "note-uid"))
        assertNotEquals(key, SyncCrypto.objectKey(wrong, "note-uid"))

        val plain = "secret note".toByteArray()
        val blob = SyncCrypto.seal(keys, key, plain)
        // ISO-8859-1 maps every byte to a character, so the word would show if the plaintext were
        // stored in the clear.
        assertTrue("secret" !in String(blob, Charsets.ISO_8859_1))
        assertArrayEquals(plain, SyncCrypto.open(again, key, blob))
        // A wrong passphrase, or a blob moved under another key, fails the tag.
        assertThrows(AEADBadTagException::class.java) { SyncCrypto.open(wrong, key, blob) }
        // The test expects opening under another object key to fail the tag, so the key takes part
        // in authenticating the blob.
        assertThrows(AEADBadTagException::class.java) { SyncCrypto.open(keys, "o/other", blob) }
    }
}
