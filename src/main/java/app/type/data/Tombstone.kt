package app.type.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A record that the row with [uid] was deleted, and when ([deletedAt]). */
@Entity(tableName = "tombstones")
data class Tombstone(
    @PrimaryKey val uid: String,
    @ColumnInfo(name = "deleted_at") val deletedAt: Long,
)
