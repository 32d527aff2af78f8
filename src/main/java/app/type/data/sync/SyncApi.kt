package app.type.data.sync

/**
 * A sync remote: a salt, one check blob that proves the passphrase, and opaque encrypted objects
 * keyed by [SyncCrypto.objectKey], each stored with the item's own updatedAt. Served by a sync
 * Worker ([HttpSyncApi]) or by Google Drive's app folder ([DriveSyncApi]).
 */
interface SyncApi {
    /** The space's salt (base64; made on first use) and whether a check blob exists yet. */
    suspend fun meta(): Pair<String, Boolean>

    /** The sealed check blob; throws [SyncHttpException] 404 when there is none. */
    suspend fun getCheck(): ByteArray

    /** Stores the check blob unless one exists. True only when this blob is the one stored. */
    suspend fun putCheck(blob: ByteArray): Boolean

    /** Every object key with the updatedAt stored beside it. */
    suspend fun list(): List<RemoteObject>

    suspend fun get(key: String): ByteArray

    /** Creates or replaces the object [key]. */
    suspend fun put(key: String, blob: ByteArray, updatedAt: Long)
}
