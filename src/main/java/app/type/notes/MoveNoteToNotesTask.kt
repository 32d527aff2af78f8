/*
 * Moves a note out of its folder and confirms with a toast.
 */
package app.type.notes

import app.type.data.Note
import app.type.data.NotesRepository
import app.type.ui.design.ToastState

internal class MoveNoteToNotesTask(private val repo: NotesRepository, private val note: Note, private val toast: ToastState) {
    suspend operator fun invoke() {
        // A null folder id is the case this toast reports as Notes.
        repo.moveTo(note.id, null)
        toast.show("Moved to Notes")
    }
}
