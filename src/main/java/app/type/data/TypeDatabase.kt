/*
 * Declares the Room database of notes, folders, tombstones and sync state at version 4, reached
 * from older files through three chained automatic migrations, and keeps one shared instance per
 * application context.
 */
package app.type.data

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlin.jvm.Volatile

/** Room database. */
@Database(entities = [Note::class, Folder::class, Tombstone::class, SyncState::class], version = 4, autoMigrations = [AutoMigration(from = 1, to = 2), AutoMigration(from = 2, to = 3), AutoMigration(from = 3, to = 4)])
abstract class TypeDatabase : RoomDatabase() {
    abstract fun notes(): NoteDao

    companion object {
        // (applicationContext, instance) paired so a different application
        // context gets its own database instead of the cached one.
        @Volatile
        private var instance: Pair<Context, TypeDatabase>? = null

        /**
         * Checks the cache without a lock, then again inside it, so racing first calls build only
         * one database; a different application context replaces the cached pair.
         */
        fun get(context: Context): TypeDatabase {
            val app = context.applicationContext
            instance?.takeIf { it.first === app }?.let { return it.second }
            return synchronized(this) {
                instance?.takeIf { it.first === app }?.second ?: create(app).also { instance = app to it }
            }
        }

        /**
         * Always builds a new instance; get is the caching path.
         */
        fun create(context: Context): TypeDatabase = Room
            .databaseBuilder(context, TypeDatabase::class.java, "type.db")
            .build()
    }
}
