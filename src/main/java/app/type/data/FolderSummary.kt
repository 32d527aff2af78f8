package app.type.data

import androidx.room.Embedded

/** A folder plus how many notes it holds. */
data class FolderSummary(
    @Embedded val folder: Folder,
    val fileCount: Int,
)
