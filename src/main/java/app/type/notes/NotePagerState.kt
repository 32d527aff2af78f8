package app.type.notes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import app.type.editor.EditorScope
import app.type.preview.PublishRequest
import kotlin.ranges.coerceIn

/**
 * The horizontal pager that holds the notebook page, the note editor and the note preview. It owns
 * page animation, preview preparation and note session bookkeeping.
 */
class NotePagerState(initialSession: NoteSession?, initialPage: Int) {
    var session: NoteSession? by mutableStateOf(initialSession)
        private set

    val position = Animatable(initialPage.toFloat())

    // The target page of the last move; [position] is the animated value. Both start at the
    // restored page.
    var page by mutableIntStateOf(initialPage)
        private set
    var shownAt by mutableLongStateOf(0L)
        private set

    val hasNote get() = session != null

    // Asked before a horizontal swipe; by default nothing blocks it.
    var blockSwipe: () -> Boolean = { false }

    // Saves the live draft and returns its id for the preview; by default the session's note id.
    var saveForPreview: suspend () -> Long? = { session?.noteId }

    var previewId: Long? by mutableStateOf(initialSession?.noteId)
    var previewRevision by mutableIntStateOf(0)
    var exportHtmlRequested by mutableStateOf(false)
    var publishRequest: PublishRequest? by mutableStateOf(null)

    // The open editor's controls and its preview action, handed over by the editor page.
    var scope: EditorScope? = null
    var onPreview: () -> Unit = {}

    // Shows the preview of [id]: points the preview at it, then moves onto page 2.
    suspend fun preview(id: Long) {
        previewId = id
        animateTo(2)
    }

    // Clamps the target to the pages that exist (only page 0 without a note) and prepares the
    // preview before moving onto page 2.
    suspend fun animateTo(target: Int) {
        // With a note, a target of 5 becomes 2; without one, any target becomes 0.
        val bounded = target.coerceIn(0, if (hasNote) 2 else 0)
        // The draft is saved and the preview id set before page changes, so page 2 never shows a
        // stale note.
        if (bounded >= 2) preparePreview()
        page = bounded
        shownAt = System.nanoTime()
        // Cubic ease-out: halfway through the 300 ms the position has covered 1 - 0.5³ = 0.875 of
        // the distance.
        position.animateTo(bounded.toFloat(), tween(300, easing = { 1f - (1f - it) * (1f - it) * (1f - it) }))
    }

    suspend fun snapTo(target: Int) {
        // Unlike animateTo, this neither clamps the target, nor prepares the preview, nor updates
        // shownAt.
        page = target
        position.snapTo(target.toFloat())
    }

    // Points the preview at the saved draft, or at the session's note when saving gave no id, and
    // bumps the revision so every entry counts as a new one.
    suspend fun preparePreview() {
        previewId = saveForPreview() ?: session?.noteId
        previewRevision++
    }

    // Starts a new session unless this note is already open; a null id always starts a blank draft.
    suspend fun open(noteId: Long?, inPreview: Boolean = false) {
        // Without the null check, reopening with a null id would keep an existing blank draft,
        // since null equals null.
        if (session?.noteId != noteId || noteId == null) {
            session = NoteSession(noteId)
            previewId = noteId
            // The old editor's hooks belong to the previous note.
            blockSwipe = { false }
            saveForPreview = { session?.noteId }
        }
        animateTo(if (inPreview && noteId != null) 2 else 1)
    }

    fun closeIf(noteId: Long) {
        // A blank draft has a null id, so this never closes it.
        if (session?.noteId == noteId) {
            session = null
            previewId = null
        }
    }

    fun saved(noteId: Long) {
        val current = session ?: return
        // Only a blank draft takes the saved id; a session already on a note keeps its id. copy
        // keeps the nonce, so this does not count as a new session.
        if (current.noteId == null) session = current.copy(noteId = noteId)
    }

    companion object {
        /**
         * Saves the session's note id, nonce and presence together with the page; -1 stands for a
         * missing id or nonce.
         */
        val Saver: Saver<NotePagerState, Any> = Saver(
            save = {
                val current = it.session
                listOf(current?.noteId ?: -1L, current?.nonce ?: -1L, if (current != null) 1 else 0, it.page)
            },
            restore = {
                val values = it as List<*>
                val hasSession = values[2] == 1
                val noteId = (values[0] as Long).takeIf { id -> id >= 0L }
                NotePagerState(
                    if (hasSession) NoteSession(noteId, nonce = values[1] as Long) else null,
                    values[3] as Int
                )
            }
        )
    }
}
