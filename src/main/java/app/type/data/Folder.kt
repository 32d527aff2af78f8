/*
 * Defines the Room folders table, with unique indexes on name and uid; updatedAt defaults to
 * createdAt, and uid to a fresh random value.
 */
package app.type.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A folder of notes. */
@Entity(tableName = "folders", indices = [Index("name", unique = true), Index("uid", unique = true)])
data class Folder(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = createdAt,
    /** Cross-device identity; see [Note.uid]. */
    val uid: String? = newUid(),
) {
    /** True for the app's components folder. */
    val isComponents: Boolean get() = name == COMPONENTS

    companion object {
        /**
         * isComponents compares against name only, so a renamed components folder loses the flag.
         */
        const val COMPONENTS = "components"
        const val COMPONENTS_UID = "components"
    }
}
