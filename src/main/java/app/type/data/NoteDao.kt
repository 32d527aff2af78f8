package app.type.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface NoteDao {
    /**
     * Rows with equal updatedAt come back in no defined order.
     */
    @Query("SELECT * FROM notes ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<Note>>

    @Query("SELECT * FROM notes ORDER BY updatedAt DESC")
    suspend fun getAll(): List<Note>

    /** Only the root (unfoldered) notes. */
    @Query("SELECT * FROM notes WHERE folderId IS NULL ORDER BY updatedAt DESC")
    fun observeRoot(): Flow<List<Note>>

    @Query("SELECT * FROM notes WHERE id = :id")
    suspend fun get(id: Long): Note?

    @Query("SELECT * FROM notes ORDER BY createdAt DESC, id DESC LIMIT 1")
    suspend fun mostRecent(): Note?

    @Insert
    suspend fun insert(note: Note): Long

    /**
     * REPLACE deletes every row that clashes on id, uid or folder plus filename before inserting,
     * so one incoming note can remove a different local row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(notes: List<Note>)

    @Update
    suspend fun update(note: Note)

    /**
     * Only content and updatedAt change; a custom title still wins in displayTitle.
     */
    @Query("UPDATE notes SET content = :content, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateContent(id: Long, content: String, updatedAt: Long)

    /**
     * Passing null clears the custom title, so displayTitle falls back to the derived one.
     */
    @Query("UPDATE notes SET customTitle = :title, updatedAt = :time WHERE id = :id")
    suspend fun updateTitle(id: Long, title: String?, time: Long = System.currentTimeMillis())

    /** Rename a note that is a code file. This changes the filename, not a label. */
    @Query("UPDATE notes SET fileName = :name, updatedAt = :time WHERE id = :id")
    suspend fun updateFileName(id: Long, name: String, time: Long = System.currentTimeMillis())

    @Query("UPDATE notes SET opensInPreview = :preview, updatedAt = :time WHERE id = :id")
    suspend fun setOpensInPreview(id: Long, preview: Boolean, time: Long = System.currentTimeMillis())

    /** Move a note into a folder, or back to the root (folderId = null), under the given file name. */
    @Query("UPDATE notes SET folderId = :folderId, fileName = :name, updatedAt = :time WHERE id = :id")
    suspend fun move(id: Long, folderId: Long?, name: String?, time: Long = System.currentTimeMillis())

    /**
     * Only removes the row; recording a Tombstone is a separate call.
     */
    @Query("DELETE FROM notes WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM notes WHERE folderId IS NULL")
    suspend fun rootNotes(): List<Note>

    // --- Sync ---

    @Query("SELECT * FROM notes WHERE uid = :uid LIMIT 1")
    suspend fun noteByUid(uid: String): Note?

    @Query("SELECT * FROM folders WHERE uid = :uid LIMIT 1")
    suspend fun folderByUid(uid: String): Folder?

    /** Give every row without a uid an identity, so every row has one from here on. See fillFolderUids. */
    @Query("UPDATE notes SET uid = lower(hex(randomblob(16))) WHERE uid IS NULL")
    suspend fun fillNoteUids()

    /**
     * randomblob(16) as lowercase hex is 32 characters, the same shape newUid produces from a UUID
     * without dashes.
     */
    @Query("UPDATE folders SET uid = lower(hex(randomblob(16))) WHERE uid IS NULL")
    suspend fun fillFolderUids()

    /** Give the components folder its fixed uid. */
    @Query("UPDATE folders SET uid = 'components' WHERE name = 'components'")
    suspend fun fixComponentsUid()

    /**
     * Plain insert: a duplicate name or uid fails with a constraint error.
     */
    @Insert
    suspend fun insertFolder(folder: Folder): Long

    /** For applying a remote create, which already carries its own uid. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFolderRaw(folder: Folder): Long

    @Query("SELECT * FROM tombstones")
    suspend fun tombstones(): List<Tombstone>

    /**
     * One tombstone per uid; a later delete overwrites deletedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putTombstone(tombstone: Tombstone)

    @Query("DELETE FROM tombstones WHERE uid = :uid")
    suspend fun clearTombstone(uid: String)

    @Query("SELECT * FROM sync_state")
    suspend fun syncStates(): List<SyncState>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSyncState(state: SyncState)

    /**
     * Drops every recorded timestamp pair, so no uid has a last-sync baseline afterwards.
     */
    @Query("DELETE FROM sync_state")
    suspend fun clearSyncStates()

    // --- Folders ---

    /** Every folder with its file count. */
    @Query(
        "SELECT f.*, " +
            "(SELECT COUNT(*) FROM notes n WHERE n.folderId = f.id) AS fileCount " +
            "FROM folders f ORDER BY f.name COLLATE NOCASE ASC",
    )
    /**
     * The fileCount alias must match FolderSummary.fileCount for Room to map it. NOCASE folds only
     * ASCII letters.
     */
    fun observeFolders(): Flow<List<FolderSummary>>

    /**
     * Emits null once the folder is deleted.
     */
    @Query("SELECT * FROM folders WHERE id = :id")
    fun observeFolder(id: Long): Flow<Folder?>

    @Query("SELECT * FROM folders ORDER BY name COLLATE NOCASE ASC")
    suspend fun folders(): List<Folder>

    @Query("SELECT * FROM folders WHERE id = :id")
    suspend fun folder(id: Long): Folder?

    @Query("SELECT * FROM folders WHERE name = :name LIMIT 1")
    suspend fun folderNamed(name: String): Folder?

    @Update
    suspend fun updateFolder(folder: Folder)

    /**
     * Renaming onto an existing name fails on the unique index. Renaming the components folder
     * clears isComponents but leaves its uid.
     */
    @Query("UPDATE folders SET name = :name, updatedAt = :time WHERE id = :id")
    suspend fun renameFolder(id: Long, name: String, time: Long = System.currentTimeMillis())

    /** Stamp a folder's last-updated time. */
    @Query("UPDATE folders SET updatedAt = :time WHERE id = :id")
    suspend fun touchFolder(id: Long, time: Long)

    /** Stamp the folder a note currently belongs to (no-op for root notes). */
    @Query("UPDATE folders SET updatedAt = :time WHERE id = (SELECT folderId FROM notes WHERE id = :noteId)")
    suspend fun touchFolderOf(noteId: Long, time: Long)

    /**
     * Room re-queries on any change to the notes table, not only this folder's rows.
     */
    @Query("SELECT * FROM notes WHERE folderId = :folderId ORDER BY updatedAt DESC")
    fun observeIn(folderId: Long): Flow<List<Note>>

    /** Files inside a folder, as a plain list. */
    @Query("SELECT * FROM notes WHERE folderId = :folderId ORDER BY updatedAt DESC")
    suspend fun filesIn(folderId: Long): List<Note>

    /** Wipe every note inside a folder. */
    @Query("DELETE FROM notes WHERE folderId = :folderId")
    suspend fun deleteIn(folderId: Long)

    @Query("DELETE FROM folders WHERE id = :id")
    suspend fun deleteFolder(id: Long)
}
