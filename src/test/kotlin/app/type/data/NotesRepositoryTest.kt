/*
 * A NotesRepository and the DAO from TypeDatabase.get are built on the application context and
 * called directly inside runBlocking. The tests cover note writes, folder and file naming, undo,
 * unique indexes, sync seeding, a schema migration and export names. The database is shared with
 * the introduction that TypeApp seeds, so each assertion looks only at the ids or names its own
 * test created.
 */
package app.type.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.type.markdown.NoteFiles
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The repository's rules and the DAO's queries, on the database the app builds (TypeApp runs as
 * the application and seeds its introduction alongside, so only this test's own rows are checked).
 */
@RunWith(RobolectricTestRunner::class)
class NotesRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = NotesRepository(context)
    /**
     * Used for what the tests check below the repository: tombstones, raw inserts and sync states.
     */
    private val dao = TypeDatabase.get(context).notes()

    @Test fun notesAreWrittenReadAndObserved() = runBlocking {
        val id = repo.create("# Plan\nfirst", "Plan")
        repo.saveContent(id, "# Plan\nsecond")
        // A blank name clears customTitle, as the null check below shows.
        repo.rename(id, "  ")
        repo.setOpensInPreview(id, true)
        val note = repo.get(id)!!
        assertEquals("# Plan\nsecond", note.content)
        assertNull(note.customTitle)
        assertTrue(note.opensInPreview)
        assertTrue(repo.notes.first().any { it.id == id })
        assertTrue(repo.rootNotes.first().any { it.id == id })
        assertTrue(repo.rootNotes().any { it.id == id })
        // duplicate returns a nullable id; the copy has the same content under a new uid.
        val copy = repo.get(repo.duplicate(id)!!)!!
        assertEquals(note.content, copy.content)
        assertFalse(copy.uid == note.uid)
    }

    @Test fun folderNamesStayUniqueAndRenameRefusesATakenName() = runBlocking {
        val work = repo.createFolder("Work")
        // The name is trimmed to "Work", which is taken, so the folder becomes "Work 2".
        val second = repo.createFolder(" Work ")
        assertEquals("Work 2", repo.folder(second)!!.name)
        assertFalse(repo.renameFolder(second, "Work"))
        // A slash is replaced by a space, giving "Play Games".
        assertTrue(repo.renameFolder(second, "Play/Games"))
        assertEquals("Play Games", repo.observeFolder(second).first()!!.name)
        repo.createFile(work, "index.mdx")
        val summary = repo.folders.first().single { it.folder.id == work }
        assertEquals(1, summary.fileCount)
        // The filter keeps only this test's two folders; allFolders lists "Play Games" before
        // "Work".
        assertEquals(listOf("Play Games", "Work"), repo.allFolders().map { it.name }.filter { it in setOf("Work", "Play Games") })
    }

    @Test fun filesInAFolderGetUniqueNamesAndKeepTheirExtension() = runBlocking {
        val folder = repo.createFolder("Site")
        val index = repo.createFile(folder, "index.mdx")
        // This clashes with "index.mdx" when case is ignored, so it becomes "Index (2).mdx".
        val again = repo.createFile(folder, "Index.mdx")
        val button = repo.createFile(folder, "Button.jsx", "export default () => null")
        // A name with no extension loses its colon and gets ".mdx", giving "notes today.mdx".
        val plain = repo.createFile(folder, "notes: today")
        assertEquals("Index (2).mdx", repo.get(again)!!.fileName)
        assertEquals("notes today.mdx", repo.get(plain)!!.fileName)
        assertTrue(repo.get(button)!!.isCode)
        // "INDEX.mdx" would clash with "index.mdx" ignoring case, so the rename returns false;
        // renaming to "Card" keeps the ".jsx" extension.
        assertFalse(repo.renameFile(again, "INDEX"))
        assertTrue(repo.renameFile(button, "Card"))
        assertEquals("Card.jsx", repo.get(button)!!.fileName)
        assertEquals(setOf(index, again, button, plain), repo.folderFiles(folder).map { it.id }.toSet())
        assertEquals(4, repo.filesIn(folder).first().size)
    }

    @Test fun notesMoveIntoAndOutOfFolders() = runBlocking {
        val folder = repo.createFolder("Drafts")
        val a = repo.create("text", "Plan")
        val b = repo.create("other", "Plan")
        // A note moved into a folder takes a file name from its title, and the second "Plan"
        // becomes "Plan (2).mdx".
        repo.moveTo(a, folder)
        repo.moveTo(b, folder)
        assertEquals("Plan.mdx", repo.get(a)!!.fileName)
        assertEquals("Plan (2).mdx", repo.get(b)!!.fileName)
        assertEquals(folder, repo.get(a)!!.folderId)
        // Moving back to the root clears both folderId and fileName.
        repo.moveTo(a, null)
        val back = repo.get(a)!!
        assertNull(back.folderId)
        assertNull(back.fileName)
        // A code file stays in its folder.
        val code = repo.createFile(folder, "App.jsx")
        repo.moveTo(code, null)
        assertEquals(folder, repo.get(code)!!.folderId)
    }

    @Test fun deletedNoteAndFolderComeBackOnUndo() = runBlocking {
        val id = repo.create("keep me", "Keep")
        val note = repo.get(id)!!
        repo.delete(id)
        assertNull(repo.get(id))
        // Deleting leaves a tombstone under the note's uid; restore returns the same id and
        // removes that tombstone.
        assertTrue(dao.tombstones().any { it.uid == note.uid })
        assertEquals(id, repo.restore(note))
        assertFalse(dao.tombstones().any { it.uid == note.uid })

        val folder = repo.createFolder("Trip")
        val file = repo.createFile(folder, "day.mdx", "sea")
        // deleteFolder returns the folder and its files, which restoreFolder needs to bring both
        // back with the same ids, names and content.
        val (deleted, files) = repo.deleteFolder(folder)!!
        assertNull(repo.folder(folder))
        assertNull(repo.get(file))
        repo.restoreFolder(deleted, files)
        assertEquals("Trip", repo.folder(folder)!!.name)
        assertEquals("day.mdx", repo.get(file)!!.fileName)
        assertEquals("sea", repo.get(file)!!.content)
    }

    @Test fun uniqueIndexesRefuseADuplicateUidOrFileName() = runBlocking {
        val folder = repo.createFolder("Strict")
        val id = repo.createFile(folder, "a.mdx")
        val note = repo.get(id)!!
        // Both rows use id 0 so the database assigns new ids; the first repeats the uid, the
        // second repeats the file name in the same folder.
        for (clash in listOf(note.copy(id = 0, fileName = "b.mdx"), note.copy(id = 0, uid = newUid()))) {
            try {
                dao.insert(clash)
                // fail throws an AssertionError, which is not an Exception, so the catch below
                // does not swallow it.
                fail("inserted $clash")
            } catch (e: Exception) {
                assertTrue(e.toString(), e.toString().contains("UNIQUE", ignoreCase = true))
            }
        }
    }

    @Test fun syncSeedsAndRecordsUseTheirOwnQueries() = runBlocking {
        val folder = repo.seedFolder("remote-folder", "Remote", 5L)
        // Seeding the same remote uid again returns the existing folder id.
        assertEquals(folder, repo.seedFolder("remote-folder", "Renamed", 6L))
        val id = repo.insertSeed("remote-note", "v1", folder, "page.mdx", 5L)
        assertTrue(repo.hasUid("remote-note"))
        // The note was written at 5, so this refresh applies and stamps it 7; the next call still
        // expects 5 and leaves "v2".
        repo.refreshSeed("remote-note", "v2", untouchedSince = 5L, at = 7L)
        assertEquals("v2", repo.get(id)!!.content)
        repo.refreshSeed("remote-note", "v3", untouchedSince = 5L, at = 8L)
        assertEquals("v2", repo.get(id)!!.content)
        dao.putSyncState(SyncState("remote-note", 7L, 9L))
        assertEquals(SyncState("remote-note", 7L, 9L), dao.syncStates().single())
        dao.clearSyncStates()
        assertTrue(dao.syncStates().isEmpty())
    }

    @Test fun aVersionOneFileMigratesToTheSchemaTheDaoReads() = runBlocking {
        // getDatabasePath puts the file where Room looks for a database named "old.db".
        val file = context.getDatabasePath("old.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            // This is the version-one notes table, with a title column and no uid.
            it.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT, content TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)")
            it.execSQL("INSERT INTO notes (title, content, created_at, updated_at) VALUES (?, ?, 1, 2)", arrayOf("Old", "kept"))
            it.version = 1
        }
        // Room opens the file lazily, so the first DAO call below runs the migration to the
        // current schema.
        val old = Room.databaseBuilder(context, TypeDatabase::class.java, "old.db").build()
        old.notes().fillNoteUids()
        val note = old.notes().getAll().single()
        assertEquals("Old", note.customTitle)
        assertEquals("kept", note.content)
        // fillNoteUids gives each note a 32-character uid; the old title has become customTitle.
        assertEquals(32, note.uid!!.length)
        old.close()
    }

    @Test fun exportNamesKeepTheirExtension() {
        val taken = mutableSetOf<String>()
        // The name is trimmed, the colon and trailing dot are dropped and the double space
        // collapses: " My:  Title. " becomes "My Title.mdx", which is recorded in taken.
        assertEquals("My Title.mdx", NoteFiles.fileNameFor(" My:  Title. ", taken))
        // "my title.mdx" matches the taken "My Title.mdx" ignoring case, so the suffix " (2)" is
        // added.
        assertEquals("my title (2).mdx", NoteFiles.fileNameFor("my title", taken))
        // Nothing is left of "...", so the name falls back to "Untitled" with the given extension.
        assertEquals("Untitled.html", NoteFiles.fileNameFor("...", taken, "html"))
    }
}
