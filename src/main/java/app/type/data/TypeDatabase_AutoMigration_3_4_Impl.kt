package app.type.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

/** Adds the per-note `opens_in_preview` flag. */
internal class TypeDatabase_AutoMigration_3_4_Impl : Migration {
  public constructor() : super(3, 4)

  public override fun migrate(connection: SQLiteConnection) {
    // SQLite needs a DEFAULT to add a NOT NULL column, and every existing note gets 0.
    SQLite.execSQL(connection, "ALTER TABLE `notes` ADD COLUMN `opens_in_preview` INTEGER NOT NULL DEFAULT 0")
  }
}
