package app.type.sync

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.room.Room
import app.type.AppDriver
import app.type.MainActivity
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Sync against the stand-ins: the running app connects on its Sync screen, as a person does, and
 * a second device (its own SyncManager, database and prefs) makes or joins the same space; a wrong
 * passphrase is refused.
 */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    init { AndroidKeyStoreStandIn.install() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)
    private val context = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pass = "correct horse battery"

    private fun db(): NoteDao = Room.inMemoryDatabaseBuilder(context, TypeDatabase::class.java).build().notes()

    private fun waitForSync(sync: SyncManager, after: Long) {
        val until = System.currentTimeMillis() + 10_000
        while ((sync.status.value as? SyncStatus.Idle)?.lastSync?.let { it > after } != true) {
            check(System.currentTimeMillis() < until) { "no sync: ${sync.status.value}" }
            Thread.sleep(50)
        }
    }

    private fun openSync() {
        app.waitFor("Introduction")
        app.tap("Settings")
        app.setting("Encrypted sync")
    }

    /** Types into the [index]th text field of the screen. */
    private fun type(index: Int, text: String) =
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    /** Waits for the first round that connecting starts, and returns what the screen shows of it. */
    private fun firstRound(): String {
        val sync = app.container.sync
        compose.waitUntil(20_000) { sync.status.value.let { it is SyncStatus.Failed || (it as? SyncStatus.Idle)?.report != null } }
        val report = (sync.status.value as? SyncStatus.Idle)?.report
        assertTrue("first round: ${sync.status.value}", report != null)
        return "${report!!.uploaded} sent · ${report.downloaded} received".also { app.waitFor(it) }
    }

    @Test fun googleDrive() {
        val drive = DriveStub(0)
        System.setProperty("app.type.drive.url", drive.url())
        try {
            val a = db()
            app.io { NotesRepository(a).create("Drive note") }
            val syncA = SyncManager(context, scope, dao = a, prefsName = "sync-a", driveToken = { GoogleDrive.silentToken(context) })
            assertFalse(app.io { syncA.probeDrive() }) // first device: a new space
            app.io { syncA.connectDrive(pass.toCharArray()) }
            assertEquals(1, (syncA.status.value as SyncStatus.Idle).report!!.uploaded)
            assertTrue(syncA.usesDrive)
            assertTrue(drive.contents().none { "Drive note" in String(it, Charsets.ISO_8859_1) })

            // The app joins on its Sync screen: the space is found, so one passphrase is asked for.
            openSync()
            app.tap("Sign in with Google")
            app.waitFor("Found your synced notes")
            type(0, "wrong passphrase")
            app.tap("Connect")
            app.waitFor(WrongPassphraseException().message!!)
            type(0, pass)
            app.tap("Connect")
            assertTrue(firstRound().endsWith(" 1 received"))
            app.back(); app.back()
            app.waitFor("Drive note")

            // Leaving the app (requestSync(0) from onStop) sends its new note to A's next pass.
            app.io { app.container.notes.create("From the app") }
            val before = System.currentTimeMillis()
            compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
            waitForSync(app.container.sync, before)
            app.io { syncA.syncNow() }
            assertTrue(app.io { a.getAll() }.any { it.content == "From the app" })

            syncA.disconnect()
            assertEquals(SyncStatus.Off, syncA.status.value)
        } finally {
            System.clearProperty("app.type.drive.url")
            drive.stop()
        }
    }

    @Test fun worker() {
        val token = WorkerStub.randomToken()
        val worker = WorkerStub(0, Files.createTempDirectory("worker").toFile(), token)
        val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(worker.sslContext().socketFactory)
        try {
            val link = worker.link()
            // The app makes the space on its Sync screen: the link's space is new, so the
            // passphrase is asked for twice.
            openSync()
            app.tap("Use my own Cloudflare Worker")
            app.waitFor("Sync link")
            type(0, link)
            type(1, pass)
            app.tap("Connect")
            app.waitFor("Repeat passphrase")
            type(2, pass)
            app.tap("Create and sync")
            val sent = firstRound().also { assertTrue(it.endsWith(" 0 received")) }.substringBefore(' ').toInt()
            assertTrue(worker.contents().none { "Welcome to Type" in String(it, Charsets.ISO_8859_1) })

            val b = db()
            val syncB = SyncManager(context, scope, dao = b, prefsName = "sync-b")
            val badLink = link.substringBefore('#') + "#" + "x".repeat(40)
            val rejected = runCatching { app.io { syncB.probe(badLink) } }.exceptionOrNull() as SyncHttpException
            assertEquals("The sync link's token was rejected.", rejected.message)
            assertTrue(app.io { syncB.probe(link) })
            runCatching { app.io { syncB.connect(link, "wrong passphrase".toCharArray()) } }
                .let { assertTrue(it.exceptionOrNull() is WrongPassphraseException) }
            app.io { syncB.connect(link, pass.toCharArray()) }
            assertEquals(sent, app.io { b.getAll().size + b.folders().size })

            // A sync asked for while an editor is open runs when it closes.
            app.io { NotesRepository(b).create("Written in the editor") }
            syncB.editorOpened()
            val before = System.currentTimeMillis()
            syncB.requestSync(0L)
            Thread.sleep(300)
            assertEquals(sent + 1, worker.contents().size) // the check and the app's notes only
            syncB.editorClosed()
            waitForSync(syncB, before)
            assertEquals(1, app.io { app.container.sync.syncNow() }!!.downloaded)
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
            worker.stop()
        }
    }
}
