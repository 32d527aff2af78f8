/*
 * Implements NoteDao against the notes, folders, tombstones and sync_state tables through Room's
 * connection API. One-off reads run through performSuspending as read-only without a transaction,
 * and writes run in a write transaction; observe methods use createFlow, which runs the query
 * again whenever a listed table changes. Every statement is prepared, bound by bindArgs, stepped
 * and closed inside query(), and rows become objects in noteRows and folderRows, which look
 * columns up by name. Note and folder inserts share one statement shape that differs only in its
 * conflict clause.
 */
package app.type.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Runs [NoteDao] against the schema that [TypeDatabase_Impl] creates and migrates. The columns are
 * the snake_case names of that schema; every value goes in as a bound parameter.
 */
internal class NoteDao_Impl(
  __db: RoomDatabase,
) : NoteDao {
  /**
   * The connection source for every read, write and flow below.
   */
  private val __db: RoomDatabase = __db

  /**
   * Used by insert(): a row that breaks a key or unique constraint fails with an error instead of
   * overwriting.
   */
  private val __insertAdapterOfNote: EntityInsertAdapter<Note> = noteInsertAdapter("ABORT")

  /**
   * Used by insertAll(): a note whose id already exists replaces that row; for example, inserting
   * id 7 while row 7 exists deletes the old row and writes the new values.
   */
  private val __insertAdapterOfNote_1: EntityInsertAdapter<Note> = noteInsertAdapter("REPLACE")

  /**
   * Used by insertFolder(), so a conflicting folder fails the insert.
   */
  private val __insertAdapterOfFolder: EntityInsertAdapter<Folder> = folderInsertAdapter("ABORT")

  /**
   * Used by insertFolderRaw(), so a folder carrying an existing id or a conflicting key replaces
   * the old row.
   */
  private val __insertAdapterOfFolder_1: EntityInsertAdapter<Folder> = folderInsertAdapter("REPLACE")

  /**
   * OR REPLACE: a tombstone that conflicts with a stored row replaces it instead of failing.
   */
  private val __insertAdapterOfTombstone: EntityInsertAdapter<Tombstone> = object : EntityInsertAdapter<Tombstone>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `tombstones` (`uid`,`deleted_at`) VALUES (?,?)"

    // Parameters follow the column list: uid is 1 and deleted_at is 2.
    protected override fun bind(statement: SQLiteStatement, entity: Tombstone) {
      statement.bindText(1, entity.uid)
      statement.bindLong(2, entity.deletedAt)
    }
  }

  /**
   * OR REPLACE, so putSyncState overwrites a conflicting row rather than failing.
   */
  private val __insertAdapterOfSyncState: EntityInsertAdapter<SyncState> = object : EntityInsertAdapter<SyncState>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_state` (`uid`,`local_at`,`remote_at`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncState) {
      statement.bindText(1, entity.uid)
      statement.bindLong(2, entity.localAt)
      statement.bindLong(3, entity.remoteAt)
    }
  }

  /**
   * Parameters 1 to 9 come from bindNote in the SET order; the id is bound again as parameter 10
   * for the WHERE, so a note whose id matches no row changes nothing.
   */
  private val __updateAdapterOfNote: EntityDeleteOrUpdateAdapter<Note> = object : EntityDeleteOrUpdateAdapter<Note>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `notes` SET `id` = ?,`title` = ?,`content` = ?,`created_at` = ?,`updated_at` = ?,`folder_id` = ?,`file_name` = ?,`uid` = ?,`opens_in_preview` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Note) {
      bindNote(statement, entity)
      statement.bindLong(10, entity.id)
    }
  }

  /**
   * Same scheme as notes: bindFolder fills 1 to 5, and the id is bound again as 6 for the WHERE.
   */
  private val __updateAdapterOfFolder: EntityDeleteOrUpdateAdapter<Folder> = object : EntityDeleteOrUpdateAdapter<Folder>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `folders` SET `id` = ?,`name` = ?,`created_at` = ?,`updated_at` = ?,`uid` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Folder) {
      bindFolder(statement, entity)
      statement.bindLong(6, entity.id)
    }
  }

  // --- Notes ---

  public override fun observeAll(): Flow<List<Note>> = noteListFlow("SELECT * FROM notes ORDER BY updated_at DESC")

  /**
   * Uses the same order as observeAll, so a one-off read matches what the flow shows.
   */
  public override suspend fun getAll(): List<Note> = readNotes("SELECT * FROM notes ORDER BY updated_at DESC")

  public override fun observeRoot(): Flow<List<Note>> = noteListFlow("SELECT * FROM notes WHERE folder_id IS NULL ORDER BY updated_at DESC")

  /**
   * An id with no row gives null.
   */
  public override suspend fun get(id: Long): Note? = readNotes("SELECT * FROM notes WHERE id = ?", id).firstOrNull()

  /**
   * Newest by creation time, and a tie goes to the higher id: two notes created in the same
   * millisecond with ids 4 and 6 give 6. An empty table gives null.
   */
  public override suspend fun mostRecent(): Note? = readNotes("SELECT * FROM notes ORDER BY created_at DESC, id DESC LIMIT 1").firstOrNull()

  /**
   * Returns the row id that was written; for a note with id 0 that is the id SQLite chose.
   */
  public override suspend fun insert(note: Note): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfNote.insertAndReturnId(_connection, note)
  }

  public override suspend fun insertAll(notes: List<Note>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfNote_1.insert(_connection, notes)
  }

  /**
   * Overwrites every column of the row with the note's id, title and timestamps included.
   */
  public override suspend fun update(note: Note): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfNote.handle(_connection, note)
    // handle returns the number of rows changed, which is dropped here.
    Unit
  }

  /**
   * Changes only the note row; the folder's updated_at is moved separately by touchFolderOf.
   */
  public override suspend fun updateContent(id: Long, content: String, updatedAt: Long): Unit =
    write("UPDATE notes SET content = ?, updated_at = ? WHERE id = ?", content, updatedAt, id)

  public override suspend fun updateTitle(id: Long, title: String?, time: Long): Unit =
    write("UPDATE notes SET title = ?, updated_at = ? WHERE id = ?", title, time, id)

  public override suspend fun updateFileName(id: Long, name: String, time: Long): Unit =
    write("UPDATE notes SET file_name = ?, updated_at = ? WHERE id = ?", name, time, id)

  /**
   * The Boolean is stored as 1 or 0 by bindArgs.
   */
  public override suspend fun setOpensInPreview(id: Long, preview: Boolean, time: Long): Unit =
    write("UPDATE notes SET opens_in_preview = ?, updated_at = ? WHERE id = ?", preview, time, id)

  /**
   * A null folderId moves the note to the root, where observeRoot and rootNotes find it; file_name
   * is always overwritten, with null when name is null.
   */
  public override suspend fun move(id: Long, folderId: Long?, name: String?, time: Long): Unit =
    write("UPDATE notes SET folder_id = ?, file_name = ?, updated_at = ? WHERE id = ?", folderId, name, time, id)

  /**
   * Removes only the note row; tombstones are written through putTombstone.
   */
  public override suspend fun delete(id: Long): Unit = write("DELETE FROM notes WHERE id = ?", id)

  /**
   * Has no ORDER BY, so rows come in whatever order SQLite returns them.
   */
  public override suspend fun rootNotes(): List<Note> = readNotes("SELECT * FROM notes WHERE folder_id IS NULL")

  // --- Sync ---

  public override suspend fun noteByUid(uid: String): Note? = readNotes("SELECT * FROM notes WHERE uid = ? LIMIT 1", uid).firstOrNull()

  /**
   * LIMIT 1: if several folders share a uid, just one of them is returned.
   */
  public override suspend fun folderByUid(uid: String): Folder? = readFolders("SELECT * FROM folders WHERE uid = ? LIMIT 1", uid).firstOrNull()

  /**
   * Only rows with a null uid change: randomblob(16) gives 16 random bytes, hex turns them into 32
   * hex digits, and lower makes those digits lowercase. Uids already set are kept.
   */
  public override suspend fun fillNoteUids(): Unit = write("UPDATE notes SET uid = lower(hex(randomblob(16))) WHERE uid IS NULL")

  public override suspend fun fillFolderUids(): Unit = write("UPDATE folders SET uid = lower(hex(randomblob(16))) WHERE uid IS NULL")

  /**
   * Every folder whose name equals Folder.COMPONENTS gets the fixed Folder.COMPONENTS_UID,
   * whatever uid it had before.
   */
  public override suspend fun fixComponentsUid(): Unit =
    write("UPDATE folders SET uid = ? WHERE name = ?", Folder.COMPONENTS_UID, Folder.COMPONENTS)

  /**
   * ABORT on conflict, and returns the new or given row id.
   */
  public override suspend fun insertFolder(folder: Folder): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFolder.insertAndReturnId(_connection, folder)
  }

  /**
   * REPLACE on conflict, so a folder carrying a stored id overwrites that row.
   */
  public override suspend fun insertFolderRaw(folder: Folder): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFolder_1.insertAndReturnId(_connection, folder)
  }

  /**
   * Reads all tombstones in table order, without sorting.
   */
  public override suspend fun tombstones(): List<Tombstone> = performSuspending(__db, true, false) { _connection ->
    query(_connection, "SELECT * FROM tombstones") { _stmt ->
      val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
      val _result: MutableList<Tombstone> = mutableListOf()
      while (_stmt.step()) {
        _result.add(Tombstone(_stmt.getText(_columnIndexOfUid), _stmt.getLong(_columnIndexOfDeletedAt)))
      }
      _result
    }
  }

  /**
   * Goes through the OR REPLACE adapter in a write transaction.
   */
  public override suspend fun putTombstone(tombstone: Tombstone): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTombstone.insert(_connection, tombstone)
  }

  /**
   * A uid with no tombstone deletes nothing.
   */
  public override suspend fun clearTombstone(uid: String): Unit = write("DELETE FROM tombstones WHERE uid = ?", uid)

  /**
   * Reads every stored pair of local and remote times, with no filter and no order.
   */
  public override suspend fun syncStates(): List<SyncState> = performSuspending(__db, true, false) { _connection ->
    query(_connection, "SELECT * FROM sync_state") { _stmt ->
      val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
      val _columnIndexOfLocalAt: Int = getColumnIndexOrThrow(_stmt, "local_at")
      val _columnIndexOfRemoteAt: Int = getColumnIndexOrThrow(_stmt, "remote_at")
      val _result: MutableList<SyncState> = mutableListOf()
      while (_stmt.step()) {
        _result.add(SyncState(_stmt.getText(_columnIndexOfUid), _stmt.getLong(_columnIndexOfLocalAt), _stmt.getLong(_columnIndexOfRemoteAt)))
      }
      _result
    }
  }

  /**
   * Goes through the OR REPLACE adapter, so there is one stored state for each conflicting key.
   */
  public override suspend fun putSyncState(state: SyncState): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncState.insert(_connection, state)
  }

  /**
   * Deletes every row of sync_state.
   */
  public override suspend fun clearSyncStates(): Unit = write("DELETE FROM sync_state")

  // --- Folders ---

  public override fun observeFolders(): Flow<List<FolderSummary>> {
    // The subquery counts each folder's notes, so an empty folder gets 0; NOCASE sorting puts
    // "apple" before "Banana", where plain byte order would put "Banana" first.
    val _sql: String = "SELECT f.*, (SELECT COUNT(*) FROM notes n WHERE n.folder_id = f.id) AS fileCount FROM folders f ORDER BY f.name COLLATE NOCASE ASC"
    // The count reads notes, so a note moving in or out of a folder re-emits too.
    return createFlow(__db, false, arrayOf("notes", "folders")) { _connection ->
      query(_connection, _sql) { _stmt ->
        val _columnIndexOfFileCount: Int = getColumnIndexOrThrow(_stmt, "fileCount")
        // fileCount is read from the current row inside the callback, before the next step moves
        // on; COUNT comes back as a Long and is narrowed to Int.
        folderRows(_stmt) { _folder -> FolderSummary(_folder, _stmt.getLong(_columnIndexOfFileCount).toInt()) }
      }
    }
  }

  /**
   * Watches only folders, so it emits again on a rename but not when notes change; a missing id
   * emits null.
   */
  public override fun observeFolder(id: Long): Flow<Folder?> = createFlow(__db, false, arrayOf("folders")) { _connection ->
    query(_connection, "SELECT * FROM folders WHERE id = ?") { _stmt ->
      _stmt.bindLong(1, id)
      // The identity mapper keeps each Folder as it was read.
      folderRows(_stmt) { it }.firstOrNull()
    }
  }

  /**
   * Same case-insensitive order as observeFolders, but read once.
   */
  public override suspend fun folders(): List<Folder> = readFolders("SELECT * FROM folders ORDER BY name COLLATE NOCASE ASC")

  /**
   * An id with no row gives null.
   */
  public override suspend fun folder(id: Long): Folder? = readFolders("SELECT * FROM folders WHERE id = ?", id).firstOrNull()

  /**
   * LIMIT 1: when several folders share the name, only one of them comes back.
   */
  public override suspend fun folderNamed(name: String): Folder? = readFolders("SELECT * FROM folders WHERE name = ? LIMIT 1", name).firstOrNull()

  /**
   * Like update() for notes: every column is overwritten, and the changed-row count is dropped.
   */
  public override suspend fun updateFolder(folder: Folder): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfFolder.handle(_connection, folder)
    Unit
  }

  /**
   * Also moves updated_at to the given time.
   */
  public override suspend fun renameFolder(id: Long, name: String, time: Long): Unit =
    write("UPDATE folders SET name = ?, updated_at = ? WHERE id = ?", name, time, id)

  /**
   * Changes only the timestamp.
   */
  public override suspend fun touchFolder(id: Long, time: Long): Unit = write("UPDATE folders SET updated_at = ? WHERE id = ?", time, id)

  /**
   * The subquery looks up the note's folder; for a note at the root or an unknown note id it
   * yields NULL, and id = NULL matches no row, so nothing changes.
   */
  public override suspend fun touchFolderOf(noteId: Long, time: Long): Unit =
    write("UPDATE folders SET updated_at = ? WHERE id = (SELECT folder_id FROM notes WHERE id = ?)", time, noteId)

  /**
   * Watches only the notes table, so it emits again when a note enters, leaves or changes.
   */
  public override fun observeIn(folderId: Long): Flow<List<Note>> =
    noteListFlow("SELECT * FROM notes WHERE folder_id = ? ORDER BY updated_at DESC", folderId)

  /**
   * A one-off read in the same order as observeIn.
   */
  public override suspend fun filesIn(folderId: Long): List<Note> =
    readNotes("SELECT * FROM notes WHERE folder_id = ? ORDER BY updated_at DESC", folderId)

  /**
   * Deletes the notes but not the folder; deleteFolder removes only the folder row.
   */
  public override suspend fun deleteIn(folderId: Long): Unit = write("DELETE FROM notes WHERE folder_id = ?", folderId)

  public override suspend fun deleteFolder(id: Long): Unit = write("DELETE FROM folders WHERE id = ?", id)

  // --- Statements ---

  private fun noteInsertAdapter(onConflict: String): EntityInsertAdapter<Note> = object : EntityInsertAdapter<Note>() {
    // nullif(?, 0) lets an id of 0 take a new row id, while a restored note keeps its own.
    protected override fun createQuery(): String = "INSERT OR " + onConflict + " INTO `notes` (`id`,`title`,`content`,`created_at`,`updated_at`,`folder_id`,`file_name`,`uid`,`opens_in_preview`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    // Fills parameters 1 to 9; the first, the id, passes through nullif in the insert query.
    protected override fun bind(statement: SQLiteStatement, entity: Note) {
      bindNote(statement, entity)
    }
  }

  /**
   * Same nullif trick: a folder with id 0 gets a new row id, while one with id 12 is written as
   * row 12.
   */
  private fun folderInsertAdapter(onConflict: String): EntityInsertAdapter<Folder> = object : EntityInsertAdapter<Folder>() {
    protected override fun createQuery(): String = "INSERT OR " + onConflict + " INTO `folders` (`id`,`name`,`created_at`,`updated_at`,`uid`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Folder) {
      bindFolder(statement, entity)
    }
  }

  /**
   * The argument order must match the column lists in both the insert and update statements;
   * customTitle goes into the title column.
   */
  private fun bindNote(statement: SQLiteStatement, entity: Note) {
    bindArgs(statement, entity.id, entity.customTitle, entity.content, entity.createdAt, entity.updatedAt, entity.folderId, entity.fileName, entity.uid, entity.opensInPreview)
  }

  /**
   * Order matches the folder column lists: id, name, created_at, updated_at, uid.
   */
  private fun bindFolder(statement: SQLiteStatement, entity: Folder) {
    bindArgs(statement, entity.id, entity.name, entity.createdAt, entity.updatedAt, entity.uid)
  }

  /** Binds [args] to parameters 1..n: null, text, a whole number, or a Boolean as 0/1. */
  private fun bindArgs(statement: SQLiteStatement, vararg args: Any?) {
    // SQLite parameters count from 1, so the first argument binds to index 1.
    args.forEachIndexed { _i, _arg ->
      when (_arg) {
        // A null Long? such as folderId becomes SQL NULL. Any type not listed, such as an Int,
        // throws, so callers must pass Long for numbers.
        null -> statement.bindNull(_i + 1)
        is String -> statement.bindText(_i + 1, _arg)
        is Boolean -> statement.bindLong(_i + 1, if (_arg) 1L else 0L)
        is Long -> statement.bindLong(_i + 1, _arg)
        else -> throw IllegalArgumentException("Cannot bind " + _arg::class)
      }
    }
  }

  /**
   * The statement is closed in finally even when block throws, so block must not keep it past its
   * return.
   */
  private fun <R> query(connection: SQLiteConnection, sql: String, block: (SQLiteStatement) -> R): R {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      return block(_stmt)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs one statement in a write transaction, so Room's flows over the changed tables run their
   * queries again.
   */
  private suspend fun write(sql: String, vararg args: Any?): Unit = performSuspending(__db, false, true) { _connection ->
    query(_connection, sql) { _stmt ->
      bindArgs(_stmt, *args)
      // One step runs an UPDATE or DELETE; its Boolean result is ignored.
      _stmt.step()
    }
    Unit
  }

  /**
   * Read-only and without a transaction; every row is mapped before the statement closes.
   */
  private suspend fun readNotes(sql: String, vararg args: Any?): List<Note> = performSuspending(__db, true, false) { _connection ->
    query(_connection, sql) { _stmt ->
      bindArgs(_stmt, *args)
      noteRows(_stmt)
    }
  }

  /**
   * The identity mapper returns plain Folder rows.
   */
  private suspend fun readFolders(sql: String, vararg args: Any?): List<Folder> = performSuspending(__db, true, false) { _connection ->
    query(_connection, sql) { _stmt ->
      bindArgs(_stmt, *args)
      folderRows(_stmt) { it }
    }
  }

  /**
   * Watches only the notes table, and binds the same arguments again each time the query runs.
   */
  private fun noteListFlow(sql: String, vararg args: Any?): Flow<List<Note>> = createFlow(__db, false, arrayOf("notes")) { _connection ->
    query(_connection, sql) { _stmt ->
      bindArgs(_stmt, *args)
      noteRows(_stmt)
    }
  }

  /**
   * Columns are looked up by name once, before stepping, so a missing column throws at once. Only
   * the nullable columns are checked with isNull.
   */
  private fun noteRows(_stmt: SQLiteStatement): List<Note> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfCustomTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
    val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folder_id")
    val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "file_name")
    val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
    val _columnIndexOfOpensInPreview: Int = getColumnIndexOrThrow(_stmt, "opens_in_preview")
    val _result: MutableList<Note> = mutableListOf()
    // Steps until there are no more rows; a query with no matches returns an empty list.
    while (_stmt.step()) {
      _result.add(
        Note(
          id = _stmt.getLong(_columnIndexOfId),
          customTitle = if (_stmt.isNull(_columnIndexOfCustomTitle)) null else _stmt.getText(_columnIndexOfCustomTitle),
          content = _stmt.getText(_columnIndexOfContent),
          createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
          updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt),
          folderId = if (_stmt.isNull(_columnIndexOfFolderId)) null else _stmt.getLong(_columnIndexOfFolderId),
          fileName = if (_stmt.isNull(_columnIndexOfFileName)) null else _stmt.getText(_columnIndexOfFileName),
          uid = if (_stmt.isNull(_columnIndexOfUid)) null else _stmt.getText(_columnIndexOfUid),
          opensInPreview = _stmt.getLong(_columnIndexOfOpensInPreview).toInt() != 0,
        ),
      )
    }
    // A new list each call, owned by the caller.
    return _result
  }

  /** Reads every folder row; [row] may read further columns of the same row from the statement. */
  private fun <T> folderRows(_stmt: SQLiteStatement, row: (Folder) -> T): List<T> {
    // Looked up once per query; this works alongside the extra fileCount column, because lookup is
    // by name.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
    val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
    val _result: MutableList<T> = mutableListOf()
    // Each row is built as a Folder, then passed through the row mapper before it is added.
    while (_stmt.step()) {
      _result.add(
        row(Folder(
          id = _stmt.getLong(_columnIndexOfId),
          name = _stmt.getText(_columnIndexOfName),
          createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
          updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt),
          uid = if (_stmt.isNull(_columnIndexOfUid)) null else _stmt.getText(_columnIndexOfUid),
        )),
      )
    }
    return _result
  }

  /**
   * Returns an empty list: bindArgs handles every type these queries use, so no type converters
   * are required.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
