/*
 * Deletes a note, tells the caller its id before the repository call, and offers an Undo that
 * restores the captured note.
 */
package app.type.notes

import app.type.data.Note
import app.type.data.NotesRepository
import app.type.ui.design.ToastState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteNoteTask(
    private val onDeleted: (Long) -> Unit,
    private val note: Note,
    private val repo: NotesRepository,
    private val toast: ToastState,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke() {
        onDeleted(note.id)
        repo.delete(note.id)
        toast.show("Deleted", "Undo") {
            // Undo restores the note as it was captured when this task was built, launched in the
            // given scope.
            scope.launch { RestoreNoteTask(repo, note)() }
        }
    }
}
