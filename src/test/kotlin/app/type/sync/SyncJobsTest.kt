package app.type.sync

import androidx.room.Room
import app.type.data.NoteDao
import app.type.data.NotesRepository
import app.type.data.TypeDatabase
import app.type.data.sync.SyncHttpException
import app.type.data.sync.SyncManager
import app.type.data.sync.SyncStatus
import app.type.data.sync.WrongPassphraseException
import app.type.stubs.AndroidKeyStoreStandIn
import app.type.stubs.DriveStub
import app.type.stubs.WorkerStub
import java.nio.file.Files
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Sync through SyncManager against the stand-ins: device A makes the space, device B (its own
 * database and prefs) joins it with the passphrase; a wrong one is refused.
 */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pass = "correct horse battery"

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    private fun db(): NoteDao = Room.inMemoryDatabaseBuilder(context, TypeDatabase::class.java).build().notes()

    private fun waitForSync(sync: SyncManager, after: Long) {
        val until = System.currentTimeMillis() + 10_000
        while ((sync.status.value as? SyncStatus.Idle)?.lastSync?.let { it > after } != true) {
            check(System.currentTimeMillis() < until) { "no sync: ${sync.status.value}" }
            Thread.sleep(50)
        }
    }

    @Test fun googleDrive() = runBlocking {
        val drive = DriveStub(0)
        System.setProperty("app.type.drive.url", drive.url())
        try {
            val a = db()
            val b = db()
            NotesRepository(a).create("Drive note")
            val syncA = SyncManager(context, scope, dao = a, prefsName = "sync-a", driveToken = { GoogleDrive.silentToken(context) })
            val syncB = SyncManager(context, scope, dao = b, prefsName = "sync-b", driveToken = { GoogleDrive.silentToken(context) })

            assertFalse(syncA.probeDrive()) // first device: a new space
            syncA.connectDrive(pass.toCharArray())
            assertEquals(1, (syncA.status.value as SyncStatus.Idle).report!!.uploaded)
            assertTrue(syncA.usesDrive)
            assertTrue(drive.contents().none { "Drive note" in String(it, Charsets.ISO_8859_1) })

            assertTrue(syncB.probeDrive())
            runCatching { syncB.connectDrive("wrong passphrase".toCharArray()) }
                .let { assertTrue(it.exceptionOrNull() is WrongPassphraseException) }
            syncB.connectDrive(pass.toCharArray())
            assertEquals(listOf("Drive note"), b.getAll().map { it.content })

            // Leaving the app (requestSync(0) from onStop) sends B's new note to A's next pass.
            NotesRepository(b).create("From B")
            val before = System.currentTimeMillis()
            syncB.requestSync(0L)
            waitForSync(syncB, before)
            assertEquals(1, syncA.syncNow()!!.downloaded)
            assertEquals(setOf("Drive note", "From B"), a.getAll().map { it.content }.toSet())

            syncA.disconnect()
            assertEquals(SyncStatus.Off, syncA.status.value)
        } finally {
            System.clearProperty("app.type.drive.url")
            drive.stop()
        }
    }

    @Test fun worker() = runBlocking {
        val token = WorkerStub.randomToken()
        val worker = WorkerStub(0, Files.createTempDirectory("worker").toFile(), token)
        val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(worker.sslContext().socketFactory)
        try {
            val a = db()
            val b = db()
            NotesRepository(a).create("Worker note")
            val syncA = SyncManager(context, scope, dao = a, prefsName = "sync-a")
            val syncB = SyncManager(context, scope, dao = b, prefsName = "sync-b")
            val link = worker.link()

            assertFalse(syncA.probe(link))
            syncA.connect(link, pass.toCharArray())
            assertTrue(worker.contents().none { "Worker note" in String(it, Charsets.ISO_8859_1) })

            val badLink = link.substringBefore('#') + "#" + "x".repeat(40)
            val rejected = runCatching { syncB.probe(badLink) }.exceptionOrNull() as SyncHttpException
            assertEquals("The sync link's token was rejected.", rejected.message)
            assertTrue(syncB.probe(link))
            runCatching { syncB.connect(link, "wrong passphrase".toCharArray()) }
                .let { assertTrue(it.exceptionOrNull() is WrongPassphraseException) }
            syncB.connect(link, pass.toCharArray())
            assertEquals(listOf("Worker note"), b.getAll().map { it.content })

            // A sync asked for while an editor is open runs when it closes.
            NotesRepository(b).create("Written in the editor")
            syncB.editorOpened()
            val before = System.currentTimeMillis()
            syncB.requestSync(0L)
            Thread.sleep(300)
            assertEquals(2, worker.contents().size) // the check and the first note only
            syncB.editorClosed()
            waitForSync(syncB, before)
            assertEquals(1, syncA.syncNow()!!.downloaded)
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
            worker.stop()
        }
    }
}
