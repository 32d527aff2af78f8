package app.type.data.sync

/** Keeps secrets at rest: [wrap] gives text safe to store in prefs, [unwrap] gives the bytes back. */
interface KeyVault {
    fun wrap(plain: ByteArray): String
    fun unwrap(wrapped: String): ByteArray
}
