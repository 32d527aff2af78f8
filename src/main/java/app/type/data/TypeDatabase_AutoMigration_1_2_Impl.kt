/*
 * Upgrades a version-1 file to version 2. It creates folders with a unique name index, then
 * rebuilds notes by copying rows into a new table that adds nullable folder_id and file_name,
 * dropping the old table and renaming the copy. The notes indexes are created after the rename,
 * because dropping the old table also removed its indexes.
 */
package app.type.data

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class TypeDatabase_AutoMigration_1_2_Impl : Migration {
  public constructor() : super(1, 2)

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `folders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_folders_name` ON `folders` (`name`)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `content` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `folder_id` INTEGER, `file_name` TEXT)")
    // Ids are copied, so note ids survive; the new columns start as NULL.
    connection.execSQL("INSERT INTO `_new_notes` (`id`,`title`,`content`,`created_at`,`updated_at`) SELECT `id`,`title`,`content`,`created_at`,`updated_at` FROM `notes`")
    connection.execSQL("DROP TABLE `notes`")
    connection.execSQL("ALTER TABLE `_new_notes` RENAME TO `notes`")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_updated_at` ON `notes` (`updated_at`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_folder_id` ON `notes` (`folder_id`)")
  }
}
