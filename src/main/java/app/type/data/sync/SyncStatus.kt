package app.type.data.sync

/** What the Sync screen and the Settings row show. */
sealed class SyncStatus {
    /** Not connected. */
    object Off : SyncStatus()

    /** A round is running. */
    object Syncing : SyncStatus()

    /** Connected; [report] is the last round's counts (null until a round ran in this process). */
    data class Idle(val lastSync: Long, val report: SyncReport?) : SyncStatus()

    /** The last round failed with [message]; [lastSync] is the last successful one (0 = never). */
    data class Failed(val message: String, val lastSync: Long) : SyncStatus()
}
