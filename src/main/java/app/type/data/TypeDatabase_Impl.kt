/*
 * Implements TypeDatabase for Room: builds the version-4 schema on a fresh file, checks an
 * existing or migrated file against the expected tables, and supplies the migration list, tracked
 * tables and the lazily built note DAO. On open, Room either calls createAllTables for a new file
 * or runs the migrations in version order, then onValidateSchema, and throws if validation fails.
 * The table names in createAllTables, dropAllTables, the invalidation tracker and clearAllTables
 * must stay in step with the entities and the migration SQL.
 */
package app.type.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

internal class TypeDatabase_Impl : TypeDatabase() {
  /**
   * Built on the first notes() call and reused afterwards; Kotlin's default lazy is synchronized,
   * so concurrent first calls still share one NoteDao.
   */
  private val _noteDao: Lazy<NoteDao> = lazy {
    NoteDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 4 must equal the @Database version; the first hash is also the value written to
    // room_master_table in createAllTables, and Room compares the stored value with it on later
    // opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "ee26cdbc4bc13bbe1b7615c7a8d6b8ed", "61c3f10b8f5e5f8b311259d87e34a41d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Fresh files get the version-4 layout directly and skip every migration, so this SQL and
        // the migration chain must end at the same columns and indexes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `content` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `folder_id` INTEGER, `file_name` TEXT, `uid` TEXT, `opens_in_preview` INTEGER NOT NULL DEFAULT 0)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_updated_at` ON `notes` (`updated_at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_folder_id` ON `notes` (`folder_id`)")
        // SQLite lets a unique index hold many NULLs, so any number of notes without a uid can
        // coexist while two notes with the same uid cannot.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_notes_uid` ON `notes` (`uid`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_created_at` ON `notes` (`created_at`)")
        // Rows with NULL folder_id never conflict here: two notes with folder_id NULL and
        // file_name a.md both insert, while two with folder_id 5 and a.md fail.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_notes_folder_id_file_name` ON `notes` (`folder_id`, `file_name`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `folders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `uid` TEXT)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_folders_name` ON `folders` (`name`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_folders_uid` ON `folders` (`uid`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tombstones` (`uid` TEXT NOT NULL, `deleted_at` INTEGER NOT NULL, PRIMARY KEY(`uid`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_state` (`uid` TEXT NOT NULL, `local_at` INTEGER NOT NULL, `remote_at` INTEGER NOT NULL, PRIMARY KEY(`uid`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the same identity string passed to the delegate, which Room reads back on later
        // opens to confirm the file matches this schema.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ee26cdbc4bc13bbe1b7615c7a8d6b8ed')")
      }

      // Drops the four entity tables but leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `notes`")
        connection.execSQL("DROP TABLE IF EXISTS `folders`")
        connection.execSQL("DROP TABLE IF EXISTS `tombstones`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_state`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on each opened connection so observers of the four tables hear
        // about writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration in the chain; Room's helper removes its FTS sync triggers so
        // the migration SQL works on the tables alone.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the four tables in order and returns the first mismatch with expected and found
      // layouts. For example, had the 3-to-4 step left index_notes_uid non-unique, the Index
      // marked unique below would differ from the file's index and notes would fail.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsNotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments: name, SQL type, not-null flag, position in the primary key (1 for the
        // key column, 0 otherwise), default value as SQL text, and origin.
        _columnsNotes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("folder_id", TableInfo.Column("folder_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("file_name", TableInfo.Column("file_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("uid", TableInfo.Column("uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The "0" default must match DEFAULT 0 in both the create SQL and the 3-to-4 ALTER, or
        // validation of fresh or migrated files fails.
        _columnsNotes.put("opens_in_preview", TableInfo.Column("opens_in_preview", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNotes: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments: name, unique flag, column list and per-column sort order; names and
        // uniqueness must match the file exactly.
        _indicesNotes.add(TableInfo.Index("index_notes_updated_at", false, listOf("updated_at"), listOf("ASC")))
        _indicesNotes.add(TableInfo.Index("index_notes_folder_id", false, listOf("folder_id"), listOf("ASC")))
        _indicesNotes.add(TableInfo.Index("index_notes_uid", true, listOf("uid"), listOf("ASC")))
        _indicesNotes.add(TableInfo.Index("index_notes_created_at", false, listOf("created_at"), listOf("ASC")))
        _indicesNotes.add(TableInfo.Index("index_notes_folder_id_file_name", true, listOf("folder_id", "file_name"), listOf("ASC", "ASC")))
        val _infoNotes: TableInfo = TableInfo("notes", _columnsNotes, _foreignKeysNotes, _indicesNotes)
        // Reads the live table's columns, foreign keys and indexes from the connection.
        val _existingNotes: TableInfo = read(connection, "notes")
        if (!_infoNotes.equals(_existingNotes)) {
          return RoomOpenDelegate.ValidationResult(false, "notes(app.type.data.Note).\n Expected:\n" + _infoNotes + "\n" + " Found:\n" + _existingNotes)
        }
        val _columnsFolders: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFolders.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("uid", TableInfo.Column("uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFolders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFolders: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFolders.add(TableInfo.Index("index_folders_name", true, listOf("name"), listOf("ASC")))
        _indicesFolders.add(TableInfo.Index("index_folders_uid", true, listOf("uid"), listOf("ASC")))
        val _infoFolders: TableInfo = TableInfo("folders", _columnsFolders, _foreignKeysFolders, _indicesFolders)
        val _existingFolders: TableInfo = read(connection, "folders")
        if (!_infoFolders.equals(_existingFolders)) {
          return RoomOpenDelegate.ValidationResult(false, "folders(app.type.data.Folder).\n Expected:\n" + _infoFolders + "\n" + " Found:\n" + _existingFolders)
        }
        val _columnsTombstones: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // tombstones and sync_state are keyed on uid alone, one row per uid; neither declares
        // extra indexes, hence the empty index sets.
        _columnsTombstones.put("uid", TableInfo.Column("uid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTombstones.put("deleted_at", TableInfo.Column("deleted_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTombstones: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTombstones: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTombstones: TableInfo = TableInfo("tombstones", _columnsTombstones, _foreignKeysTombstones, _indicesTombstones)
        val _existingTombstones: TableInfo = read(connection, "tombstones")
        if (!_infoTombstones.equals(_existingTombstones)) {
          return RoomOpenDelegate.ValidationResult(false, "tombstones(app.type.data.Tombstone).\n Expected:\n" + _infoTombstones + "\n" + " Found:\n" + _existingTombstones)
        }
        val _columnsSyncState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncState.put("uid", TableInfo.Column("uid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncState.put("local_at", TableInfo.Column("local_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncState.put("remote_at", TableInfo.Column("remote_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncState: TableInfo = TableInfo("sync_state", _columnsSyncState, _foreignKeysSyncState, _indicesSyncState)
        val _existingSyncState: TableInfo = read(connection, "sync_state")
        if (!_infoSyncState.equals(_existingSyncState)) {
          return RoomOpenDelegate.ValidationResult(false, "sync_state(app.type.data.SyncState).\n Expected:\n" + _infoSyncState + "\n" + " Found:\n" + _existingSyncState)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No FTS shadow tables or views are declared, so both maps stay empty and only the four entity
   * tables are tracked.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "notes", "folders", "tombstones", "sync_state")
  }

  public override fun clearAllTables() {
    // Deletes rows from all four tables; false says no foreign keys are declared, matching the
    // empty foreign-key sets checked during validation.
    super.performClear(false, "notes", "folders", "tombstones", "sync_state")
  }

  /**
   * NoteDao is the only DAO, so it is the only entry; its converter list comes from NoteDao_Impl.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(NoteDao::class, NoteDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty because none of the three AutoMigration entries names a spec class.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Room chains these by their from and to versions, so a version-1 file runs 1 to 2, 2 to 3 and 3
   * to 4 in turn. The specs map goes unused because no spec is required.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(TypeDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(TypeDatabase_AutoMigration_2_3_Impl())
    _autoMigrations.add(TypeDatabase_AutoMigration_3_4_Impl())
    return _autoMigrations
  }

  /**
   * Returns the same NoteDao on every call for this database instance.
   */
  public override fun notes(): NoteDao = _noteDao.value
}
