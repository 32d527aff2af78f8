package app.type.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.type.data.Note
import app.type.data.NotesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the note content and persists it after a short debounce. The active
 * note id is held in memory; the debounced save updates the note once an id exists,
 * and a note left blank when the ViewModel is cleared is deleted.
 */
class EditorViewModel(
    private val repo: NotesRepository,
    private val appScope: CoroutineScope,
    initialId: Long?,
    openLast: Boolean,
    sharedText: String?,
) : ViewModel() {

    private val _noteId = MutableStateFlow<Long?>(null)
    /** The note's id; null until a blank draft is first saved. */
    val noteId: StateFlow<Long?> = _noteId
    private var latest = ""
    private var saved = ""
    /** Absolute caret offset to place on the next render; 0 = top. */
    var selection: Int = 0
    private var saveJob: Job? = null
    private val saveMutex = Mutex()

    data class Loaded(
        val content: String,
        val selection: Int,
        val isNew: Boolean,
        val isCode: Boolean = false,
        val noteId: Long? = null,
        val folderId: Long? = null,
        val opensInPreview: Boolean = false,
    )

    private val _loaded = MutableStateFlow<Loaded?>(null)
    val loaded: StateFlow<Loaded?> = _loaded

    init {
        viewModelScope.launch {
            val note: Note? = when {
                // An incoming share forces a fresh note, overriding both resume and intent.
                sharedText != null -> null
                initialId != null -> repo.get(initialId)
                openLast -> repo.mostRecent()
                else -> null
            }
            _noteId.value = note?.id
            latest = note?.content ?: sharedText ?: ""
            // Stays empty for a share, so the shared text counts as unsaved and the first persist
            // creates the note.
            saved = note?.content ?: ""
            // Every note opens with the caret at the top.
            selection = 0
            _loaded.value = Loaded(
                content = latest,
                selection = selection,
                isNew = note == null || latest.isEmpty(),
                isCode = note?.isCode == true,
                noteId = note?.id,
                folderId = note?.folderId,
                opensInPreview = note?.opensInPreview == true && !note.isCode,
            )
            // A share creates a fresh note — persist it (do not leave it only in memory).
            if (sharedText != null) scheduleSave()
        }
    }

    /** Current text as tracked in the ViewModel. */
    val current: String get() = latest

    fun onTextChanged(text: String) {
        // Identical text does not restart the debounce.
        if (text == latest) return
        latest = text
        scheduleSave()
    }

    private fun scheduleSave() {
        // Only the last edit in a burst is written: keystrokes 100 ms apart write once, 400 ms
        // after the final one.
        saveJob?.cancel()
        // Launch on the application scope so a pending save outlives the ViewModel.
        saveJob = appScope.launch { delay(SAVE_DEBOUNCE_MS); persist() }
    }

    /**
     * The mutex serialises every save, so a debounced save, saveNow, flush and onCleared never run
     * create or saveContent at once. The second caller finds saved equal to the text and skips.
     */
    private suspend fun persist(): Unit = saveMutex.withLock {
        // Snapshot the text; edits made while the repository call suspends stay unsaved until the
        // next persist.
        val text = latest
        if (text == saved) return
        val id = _noteId.value
        if (id == null) {
            if (text.isNotBlank()) {
                // First meaningful content → create the note once.
                // Not cancellable: a newer edit cancelling the save after the insert would leave
                // the id unset and create the note a second time.
                _noteId.value = withContext(NonCancellable) { repo.create(text) }
            }
            // Blank scratch text creates nothing until it has content.
        } else {
            repo.saveContent(id, text)
        }
        // Also recorded for blank text with no id, so the same blank text is not checked again.
        saved = text
    }

    /** Cancels the pending debounce, persists immediately and returns the
     *  (possibly newly assigned) note id. */
    suspend fun saveNow(): Long? {
        saveJob?.cancel()
        persist()
        return _noteId.value
    }

    /** Persists pending edits on the application scope, outliving the ViewModel. */
    fun flush() {
        saveJob?.cancel()
        appScope.launch { persist() }
    }

    override fun onCleared() {
        saveJob?.cancel()
        // Runs on the application scope so it completes after the ViewModel is gone;
        // a note left blank is deleted.
        appScope.launch {
            persist()
            // Runs after persist under the same lock, so it sees an id created by that save.
            saveMutex.withLock {
                val id = _noteId.value
                if (id != null && latest.isBlank()) repo.delete(id)
            }
        }
    }

    private companion object {
        const val SAVE_DEBOUNCE_MS = 400L
    }
}
