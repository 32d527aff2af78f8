/*
 * Upgrades a version-2 file to version 3. It adds a nullable uid to folders, creates the uid-keyed
 * tombstones and sync_state tables, and rebuilds notes with a nullable uid column using the same
 * copy, drop and rename steps, recreating its indexes afterwards.
 */
package app.type.data

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class TypeDatabase_AutoMigration_2_3_Impl : Migration {
  public constructor() : super(2, 3)

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `folders` ADD COLUMN `uid` TEXT DEFAULT NULL")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `tombstones` (`uid` TEXT NOT NULL, `deleted_at` INTEGER NOT NULL, PRIMARY KEY(`uid`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_state` (`uid` TEXT NOT NULL, `local_at` INTEGER NOT NULL, `remote_at` INTEGER NOT NULL, PRIMARY KEY(`uid`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `content` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `folder_id` INTEGER, `file_name` TEXT, `uid` TEXT)")
    // uid is left out of the copy, so every migrated note starts with a NULL uid.
    connection.execSQL("INSERT INTO `_new_notes` (`id`,`title`,`content`,`created_at`,`updated_at`,`folder_id`,`file_name`) SELECT `id`,`title`,`content`,`created_at`,`updated_at`,`folder_id`,`file_name` FROM `notes`")
    connection.execSQL("DROP TABLE `notes`")
    connection.execSQL("ALTER TABLE `_new_notes` RENAME TO `notes`")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_updated_at` ON `notes` (`updated_at`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_folder_id` ON `notes` (`folder_id`)")
    // Not unique here; the 3-to-4 step drops and recreates it as unique.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_uid` ON `notes` (`uid`)")
  }
}
