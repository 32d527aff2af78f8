/*
 * Runs SyncEngine between in-memory Room databases that share one MemoryApi remote, so what one
 * device uploads the other downloads on its next run. Conflicting edits, deletions, and a round
 * that SyncManager.disconnect cancels are checked. Every SyncEngine run uses the same keys, so
 * both devices open each other's blobs.
 */
package app.type.sync

import androidx.room.Room
import app.type.data.NoteDao
import app.type.data.NotesRepository
import app.type.data.TypeDatabase
import app.type.data.sync.RemoteObject
import app.type.data.sync.SyncApi
import app.type.data.sync.SyncCrypto
import app.type.data.sync.SyncEngine
import app.type.data.sync.SyncManager
import app.type.data.sync.SyncStatus
import app.type.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Two devices (two databases) syncing through one remote; a round that disconnect cancels. */
@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    /** The remote: key -> (updatedAt, blob). */
    private class MemoryApi : SyncApi {
        /**
         * Keyed by object key; put overwrites, and list reports each key with its updatedAt.
         */
        val objects = HashMap<String, Pair<Long, ByteArray>>()
        /**
         * meta and the check calls return fixed answers; only list, get and put work on the stored
         * objects.
         */
        override suspend fun meta() = "c2FsdA==" to false
        override suspend fun getCheck() = ByteArray(0)
        override suspend fun putCheck(blob: ByteArray) = true
        override suspend fun list() = objects.map { RemoteObject(it.key, it.value.first) }
        /**
         * getValue throws for a key that was never put.
         */
        override suspend fun get(key: String) = objects.getValue(key).second
        override suspend fun put(key: String, blob: ByteArray, updatedAt: Long) { objects[key] = updatedAt to blob }
    }

    private val api = MemoryApi()
    /**
     * Both devices use these keys, so each opens what the other sealed.
     */
    private val keys = SyncCrypto.keys(ByteArray(32) { 7 })
    /**
     * Each call builds a new in-memory database, which serves as one device.
     */
    private fun device(): NoteDao =
        Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), TypeDatabase::class.java).build().notes()
    /**
     * Returns run's report, whose counts some tests check.
     */
    private fun sync(dao: NoteDao) = runBlocking { SyncEngine(dao, api, keys).run() }

    @Test fun bothSidesEditedKeepsTheLocalEditAsConflictCopy() = runBlocking {
        val a = device()
        val b = device()
        val id = NotesRepository(a).create("first")
        // A uploads the note and B downloads it, so both hold it with A's updatedAt as base.
        sync(a)
        sync(b)
        val base = a.get(id)!!.updatedAt
        val onB = b.getAll().single()
        // B's edit is older than A's: it must still survive, as a copy.
        b.updateContent(onB.id, "edit on B", base + 10)
        a.updateContent(id, "edit on A", base + 20)
        // A syncs first, so when B syncs the remote already holds A's newer edit while B still has
        // its own unsynced one.
        sync(a)
        val report = sync(b)

        assertEquals(1, report.conflicts)
        assertEquals("edit on A", b.get(onB.id)!!.content)
        val copy = b.getAll().single { it.id != onB.id }
        assertEquals("edit on B", copy.content)
        assertTrue(copy.displayTitle.endsWith("(conflict)"))
        // A's next run downloads B's conflict copy, so both contents end up on both devices.
        sync(a)
        assertEquals(setOf("edit on A", "edit on B"), a.getAll().map { it.content }.toSet())
    }

    @Test fun disconnectDuringARoundLeavesSyncOff() = runBlocking {
        AndroidKeyStoreStandIn.install()
        // hold stays false through connect, so only rounds asked for after it block in list.
        var hold = false
        val listing = CompletableDeferred<Unit>()
        // Once held, a round stays in list() until it is cancelled.
        val remote = object : SyncApi by api {
            // Every other call goes straight to api.
            override suspend fun list() = if (!hold) api.list() else { listing.complete(Unit); awaitCancellation() }
        }
        // Rounds run on this test's thread: disconnect has finished when the cancelled round resumes.
        val jobs = SupervisorJob()
        // Adding jobs to runBlocking's context keeps the manager's rounds on this thread and lets
        // the test join them.
        val sync = SyncManager(RuntimeEnvironment.getApplication(), CoroutineScope(coroutineContext + jobs), device(),
            apiFactory = { _, _ -> remote }, prefsName = "sync-cancelled")
        sync.connect("https://sync.test#" + "t".repeat(32), "passphrase".toCharArray())
        hold = true
        sync.requestSync(0)
        // Waits until the round is inside list before disconnecting.
        listing.await()
        sync.disconnect()
        // Joining every child lets the cancelled round end; status must still be Off afterwards,
        // so the round's ending must not replace what disconnect set.
        jobs.children.forEach { it.join() }
        assertEquals(SyncStatus.Off, sync.status.value)
    }

    @Test fun deletedNoteDisappearsOnTheOtherDevice() = runBlocking {
        val a = device()
        val b = device()
        val id = NotesRepository(a).create("to delete")
        sync(a)
        sync(b)
        // The uid is read before deletion, to look the note up on B afterwards.
        val uid = a.get(id)!!.uid!!
        NotesRepository(a).delete(id)
        sync(a)
        // B's run counts exactly one download, the deletion, after which no note with that uid
        // remains on B.
        assertEquals(1, sync(b).downloaded)
        assertNull(b.noteByUid(uid))
    }
}
