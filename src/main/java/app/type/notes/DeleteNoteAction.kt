/*
 * Deletes a note, tells the caller first, and keeps the Note object so the toast's Undo can
 * restore it within the given scope.
 */
package app.type.notes

import app.type.data.Note
import app.type.data.NotesRepository
import app.type.ui.design.ToastState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteNoteAction(
    private val onDeleted: (noteId: Long) -> Unit,
    private val note: Note,
    private val repo: NotesRepository,
    private val toast: ToastState,
    private val scope: CoroutineScope
) {
    // Deletes the note, then offers an "Undo" that restores it.
    suspend operator fun invoke() {
        onDeleted(note.id)
        repo.delete(note.id)
        // Undo runs after this call has ended, so it launches RestoreNoteAction in scope.
        toast.show("Deleted", "Undo") { scope.launch { RestoreNoteAction(repo, note).invoke() } }
    }
}
