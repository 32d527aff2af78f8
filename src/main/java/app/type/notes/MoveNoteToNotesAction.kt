/*
 * Moves a note out of any folder by passing null as the target, then confirms with a toast.
 */
package app.type.notes

import app.type.data.Note
import app.type.data.NotesRepository
import app.type.ui.design.ToastState

private class MoveNoteToNotesAction(
    private val repo: NotesRepository,
    private val note: Note,
    private val toast: ToastState
) {
    suspend operator fun invoke() { repo.moveTo(note.id, null); toast.show("Moved to Notes") }
}
