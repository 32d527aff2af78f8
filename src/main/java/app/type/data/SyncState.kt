package app.type.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** The pair of local and remote timestamps as of the last sync, recorded per uid. */
@Entity(tableName = "sync_state")
data class SyncState(
    @PrimaryKey val uid: String,
    @ColumnInfo(name = "local_at") val localAt: Long,
    @ColumnInfo(name = "remote_at") val remoteAt: Long,
)
