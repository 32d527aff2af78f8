package app.type.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The pair of local and remote timestamps as of the last sync, recorded per uid. */
@Entity(tableName = "sync_state")
data class SyncState(
    @PrimaryKey val uid: String,
    val localAt: Long,
    val remoteAt: Long,
)
