package app.type.data

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

/** Adds the per-note `opens_in_preview` flag. */
internal class TypeDatabase_AutoMigration_3_4_Impl : Migration {
  public constructor() : super(3, 4)

  public override fun migrate(connection: SQLiteConnection) {
    // SQLite needs a DEFAULT to add a NOT NULL column, and every existing note gets 0.
    connection.execSQL("ALTER TABLE `notes` ADD COLUMN `opens_in_preview` INTEGER NOT NULL DEFAULT 0")
    // The unique indexes that Note and Folder declare, so a migrated file matches a fresh one.
    connection.execSQL("DROP INDEX IF EXISTS `index_notes_uid`")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_notes_uid` ON `notes` (`uid`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_created_at` ON `notes` (`created_at`)")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_notes_folder_id_file_name` ON `notes` (`folder_id`, `file_name`)")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_folders_uid` ON `folders` (`uid`)")
  }
}
