package app.type.data.sync

import android.content.Context
import android.util.Base64

import app.type.data.NoteDao
import app.type.data.TypeDatabase

import java.net.ConnectException
import java.net.UnknownHostException

import javax.crypto.AEADBadTagException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the sync connection (endpoint plus passphrase-derived key), schedules
 * debounced auto-sync, and exposes [status].
 *
 * Sync requests made while an editor is open are deferred until the last
 * editor closes; otherwise requests debounce ~1.5 s.
 */
class SyncManager(
    context: Context,
    private val scope: CoroutineScope,
    private val dao: NoteDao = TypeDatabase.get(context).notes(),
    private val vault: KeyVault = AndroidKeyVault(),
    private val apiFactory: (String, String) -> SyncApi = { e, t -> HttpSyncApi(e, t) },
    prefsName: String = "sync",
    private val driveToken: (suspend () -> String)? = null,
    // The system property app.type.drive.url (scheme and host) points Drive's calls at another server.
    private val driveApiFactory: ((suspend () -> String) -> SyncApi) = { token ->
        System.getProperty("app.type.drive.url")?.let { DriveSyncApi(token, "$it/drive/v3", "$it/upload/drive/v3") }
            ?: DriveSyncApi(token)
    },
) {

    private val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    private val _status = MutableStateFlow<SyncStatus>(initialStatus())
    val status: StateFlow<SyncStatus> = _status
    private val mutex = Mutex()
    private var pending: Job? = null
    private var editorsOpen = 0
    private var syncWhenClosed = false

    // Connection state depends on the wrapped key alone, which connectWith writes only after the
    // passphrase check passes.
    val isConnected: Boolean get() = prefs.getString(K_KEY, null) != null
    val endpoint: String? get() = prefs.getString(K_ENDPOINT, null)

    val usesDrive: Boolean
        get() = prefs.getString(K_BACKEND, null) == BACKEND_DRIVE

    /** Human-readable location of the connected remote. */
    val location: String get() = if (usesDrive) "Google Drive (hidden app folder)"
        else (endpoint?.removePrefix("https://") ?: "")

    private fun initialStatus(): SyncStatus =
        if (prefs.getString(K_KEY, null) == null) SyncStatus.Off
        else SyncStatus.Idle(prefs.getLong(K_LAST, 0L), null)

    // ---- connection -----------------------------------------------------

    /** Parses `https://<endpoint>#<token>`. Null when it isn't a sync link. */
    fun parseLink(link: String): Pair<String, String>? {
        val trimmed = link.trim()
        val hash = trimmed.indexOf('#')
        if (hash < 0 || !trimmed.startsWith("https://")) return null
        val endpoint = trimmed.substring(0, hash).trimEnd('/')
        val token = trimmed.substring(hash + 1)
        if (token.length < 32 || endpoint.length <= 8) return null
        return endpoint to token
    }

    /** Reaches the link's endpoint and returns whether a check blob exists. Throws on failure. */
    suspend fun probe(link: String): Boolean {
        val (endpoint, token) = parseLink(link) ?: throw IllegalArgumentException("That isn't a sync link.")
        return apiFactory(endpoint, token).meta().second
    }

    /** Probes the Google Drive folder through the signed-in token. */
    suspend fun probeDrive(): Boolean {
        val provider = requireNotNull(driveToken)
        return driveApiFactory(provider).meta().second
    }

    /**
     * Connects to a Google Drive hidden-appData folder — same passphrase
     * ceremony as the Worker path (first device sets it, later devices prove
     * it by opening the check blob), then syncs immediately.
     */
    suspend fun connectDrive(passphrase: CharArray) {
        val provider = driveToken ?: throw IllegalArgumentException("Google Drive isn't available")
        val api = driveApiFactory(provider)
        // The backend is stored before connectWith stores the key, so a sync it lets through reads both.
        prefs.edit().putString(K_BACKEND, BACKEND_DRIVE).remove(K_TOKEN).apply()
        connectWith(api, DRIVE_ID, passphrase)
        // The first round runs on this manager's scope: the screen that called may leave meanwhile.
        scope.launch { syncNow() }.join()
    }

    /**
     * Wires this device to the cloud: derives the master key, writes the check
     * blob (first device) or verifies it (joining device), stores ciphertext
     * config, and runs the first round. Throws [WrongPassphraseException] or a
     * network error.
     */
    suspend fun connect(link: String, passphrase: CharArray) {
        val (endpoint, token) = parseLink(link) ?: throw IllegalArgumentException("That isn't a sync link.")
        val api = apiFactory(endpoint, token)
        // The token is stored before connectWith stores the key, so a sync it lets through finds it.
        prefs.edit()
            .putString(K_BACKEND, BACKEND_WORKER)
            .putString(K_TOKEN, vault.wrap(token.toByteArray(Charsets.UTF_8)))
            .apply()
        connectWith(api, endpoint, passphrase)
        scope.launch { syncNow() }.join()
    }

    private suspend fun connectWith(api: SyncApi, endpoint: String, passphrase: CharArray) {
        val (saltB64, check) = api.meta()
        // Key derivation runs on Dispatchers.Default rather than on the caller's dispatcher.
        val master = withContext(Dispatchers.Default) {
            SyncCrypto.deriveMaster(passphrase, Base64.decode(saltB64, Base64.DEFAULT))
        }
        val keys = SyncCrypto.keys(master)
        // Without a check blob, try to write one; if another device won the race, verify theirs.
        val wroteCheck = !check && api.putCheck(SyncCrypto.seal(keys, CHECK_AAD, CHECK_TEXT))
        // A failure while opening the check blob ends up as WrongPassphraseException, because
        // runCatching maps it to false; one while fetching it propagates.
        if (!wroteCheck) {
            val blob = api.getCheck()
            val ok = runCatching {
                val plain = SyncCrypto.open(keys, CHECK_AAD, blob)
                String(plain, Charsets.UTF_8) == String(CHECK_TEXT, Charsets.UTF_8)
            }.getOrDefault(false)
            if (!ok) throw WrongPassphraseException()
        }
        // Drive connections store DRIVE_ID as the endpoint, so switching between Drive and a
        // Worker link also resets the per-note sync state.
        if (prefs.getString(K_ENDPOINT, null) != endpoint) {
            // Different remote: start the sync bookkeeping over.
            dao.clearSyncStates()
        }
        prefs.edit()
            .putString(K_ENDPOINT, endpoint)
            .putString(K_KEY, vault.wrap(master))
            .apply()
        // The raw master key is zeroed once its wrapped form is saved. Only the wrapped copy in
        // prefs outlives this call.
        master.fill(0)
        _status.value = SyncStatus.Idle(prefs.getLong(K_LAST, 0L), null)
    }

    fun disconnect() {
        pending?.cancel()
        // This clears every key in these prefs, including the last-sync time and backend choice.
        prefs.edit().clear().apply()
        _status.value = SyncStatus.Off
    }

    // ---- triggers -------------------------------------------------------

    fun requestSync(delayMs: Long = 1_500) {
        if (!isConnected) return
        // While any editor is open, requests only set a flag. The actual sync is requested from
        // editorClosed.
        if (editorsOpen > 0) { syncWhenClosed = true; return }
        // Cancelling the previous job collapses a burst of requests into one sync, delayMs after
        // the last of them.
        pending?.cancel()
        pending = scope.launch {
            delay(delayMs)
            syncNow()
        }
    }

    fun editorOpened() { editorsOpen++ }

    /** Requests a sync when the last editor closes; one asked for meanwhile runs at once. */
    fun editorClosed() {
        // This is clamped so an unmatched close can't push the count below zero, which would break
        // the next open/close pairing.
        editorsOpen = (editorsOpen - 1).coerceAtLeast(0)
        if (editorsOpen == 0) {
            val asked = syncWhenClosed
            syncWhenClosed = false
            if (asked) requestSync(0L) else requestSync()
        }
    }

    /** Full round. No-op without a connection; serialized by a mutex. */
    suspend fun syncNow(): SyncReport? = mutex.withLock {
        val endpoint = prefs.getString(K_ENDPOINT, null) ?: return null
        val wrappedKey = prefs.getString(K_KEY, null) ?: return null
        // Read before the round so a Failed status can still show the last successful sync time.
        val previousLast = prefs.getLong(K_LAST, 0L)
        _status.value = SyncStatus.Syncing
        try {
            val api = if (usesDrive) {
                driveApiFactory(
                    driveToken ?: throw IllegalStateException("Google Drive isn't available")
                )
            } else {
                apiFactory(
                    endpoint, String(vault.unwrap(prefs.getString(K_TOKEN, null)!!), Charsets.UTF_8)
                )
            }
            val master = vault.unwrap(wrappedKey)
            val keys = SyncCrypto.keys(master)
            // After the subkeys are derived the master bytes are no longer needed, so they are
            // wiped before the network round starts.
            master.fill(0)
            val report = SyncEngine(dao, api, keys).run()
            val now = System.currentTimeMillis()
            // The last-sync time advances only after SyncEngine finishes without throwing.
            prefs.edit().putLong(K_LAST, now).apply()
            _status.value = SyncStatus.Idle(now, report)
            report
        } catch (cancelled: CancellationException) {
            // A round cancelled by a newer request or by disconnect is no failure: the status
            // that request or disconnect gives stands.
            throw cancelled
        } catch (error: Exception) {
            val message = when (error) {
                is SignInRequiredException -> error.message!!
                is SyncHttpException -> when {
                    // The same 401 status means an expired Google sign-in for Drive and a rejected
                    // link token for a Worker.
                    error.status == 401 && usesDrive -> "Google sign-in expired. Open Sync and sign in again."
                    error.status == 401 -> "The sync link's token was rejected."
                    else -> error.message ?: error.javaClass.simpleName
                }
                is UnknownHostException, is ConnectException -> "Offline. Will retry."
                is AEADBadTagException -> "Couldn't decrypt the server's data. Reconnect with the right passphrase."
                else -> error.message ?: error.javaClass.simpleName
            }
            _status.value = SyncStatus.Failed(message, previousLast)
            null
        }
    }

    private companion object {
        const val K_ENDPOINT = "endpoint"
        const val K_TOKEN = "token"  // wrapped
        const val K_KEY = "key"      // wrapped
        const val K_LAST = "last_sync"
        const val K_BACKEND = "backend"   // "drive" | "worker"
        const val BACKEND_DRIVE = "drive"
        const val BACKEND_WORKER = "worker"
        /** Stored as the endpoint when connected to Google Drive. */
        const val DRIVE_ID = "google-drive"
        const val CHECK_AAD = "meta/check"
        val CHECK_TEXT = "type-sync-check-v1".toByteArray(Charsets.UTF_8)
    }
}
