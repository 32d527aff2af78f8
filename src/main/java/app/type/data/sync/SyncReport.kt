package app.type.data.sync

/** The counts of one sync round. */
data class SyncReport(val uploaded: Int, val downloaded: Int, val conflicts: Int)
