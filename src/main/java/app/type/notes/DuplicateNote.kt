/*
 * Duplicates a note through the repository, then confirms with a "Duplicated" toast.
 */
package app.type.notes

import app.type.data.Note
import app.type.data.NotesRepository
import app.type.ui.design.ToastState

internal suspend fun duplicateNote(
    repo: NotesRepository, note: Note,
    toast: ToastState,
) {
    repo.duplicate(note.id)
    toast.show("Duplicated")
}
