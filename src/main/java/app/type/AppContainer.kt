package app.type

import android.content.Context
import app.type.data.NotesRepository
import app.type.data.SettingsRepository
import app.type.data.publish.Publisher
import app.type.data.sync.SyncManager
import app.type.files.MdxFiles
import app.type.notes.NotePagerState
import app.type.sync.GoogleDrive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The app's long-lived objects, built once per process by [TypeApp]. */
class AppContainer(context: Context) {
    private val app = context.applicationContext

    // Outlives every screen: saves and syncs started here finish after the UI is gone.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val notes: NotesRepository = NotesRepository(app)
    val settings = SettingsRepository(app)
    val sync = SyncManager(app, appScope, driveToken = { GoogleDrive.silentToken(app) })
    val publisher = Publisher(app)
    val files = MdxFiles(app.contentResolver, notes)
}

/** Reads the note, then opens it on the page it asks for: code files always open for writing. */
suspend fun openNote(pager: NotePagerState, notes: NotesRepository, id: Long) {
    val note = notes.get(id) ?: return
    pager.open(id, inPreview = note.opensInPreview && !note.isCode)
}
