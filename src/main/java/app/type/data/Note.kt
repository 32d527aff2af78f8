package app.type.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import app.type.markdown.FileKinds
import app.type.markdown.NoteTitles
import java.util.UUID

/**
 * A note, or a code file. Both are the same shape: a [content] body, an optional [folderId],
 * and an optional [fileName] for code files.
 *
 * A code file is simply a note that carries a [fileName] whose extension [FileKinds] treats as
 * code; the two are told apart by [isCode].
 */
@Entity(
    tableName = "notes",
    indices = [
        Index("created_at"),
        Index("updated_at"),
        Index("folder_id"),
        Index(value = ["folder_id", "file_name"], unique = true),
        Index("uid", unique = true),
    ],
)
/**
 * In the unique (folderId, fileName) index SQLite treats NULLs as distinct, so root notes and
 * markdown notes never collide. Only two equal filenames in the same folder are rejected.
 */
data class Note(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "title") val customTitle: String? = null,
    val content: String = "",
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = createdAt,
    /** Folder this note belongs to, or null for the root (no folder). */
    @ColumnInfo(name = "folder_id") val folderId: Long? = null,
    /**
     * Filename for a code file (e.g. "solver.py"), or null for a markdown note. When set
     * the note is a code file: its [content] is the file body and its title is the filename.
     */
    @ColumnInfo(name = "file_name") val fileName: String? = null,
    /** Cross-device identity, independent of the per-device [id] and of the title. */
    val uid: String? = newUid(),
    /** Open this note in the preview rather than the editor. */
    @ColumnInfo(name = "opens_in_preview", defaultValue = "0") val opensInPreview: Boolean = false,
) {
    /** True when this row is a code file rather than a markdown note. */
    val isCode: Boolean get() = FileKinds.isCode(fileName)

    /**
     * The name shown for this note. A code file is addressed by its filename; a markdown note by
     * its custom title, falling back to one derived from the body, then the filename without its
     * extension, then "Untitled".
     */
    val displayTitle: String
        get() = if (isCode) {
            // Throws if isCode is ever true while fileName is null.
            fileName!!
        } else {
            // A blank custom title such as "  " falls through. An empty derived title with
            // fileName "a.b.txt" gives "a.b"; a name without a dot is kept whole.
            customTitle?.takeIf { it.isNotBlank() }
                ?: NoteTitles.derive(content).ifEmpty { fileName?.substringBeforeLast('.') ?: "Untitled" }
        }
}

/** A random identity for a new row. Not derived from content, so renames never change it. */
fun newUid(): String = UUID.randomUUID().toString().replace("-", "")
