/*
 * Asks the repository to copy a note by id, then confirms with a "Duplicated" toast.
 */
package app.type.notes

import app.type.data.Note
import app.type.data.NotesRepository
import app.type.ui.design.ToastState

private class DuplicateNoteAction(
    private val repo: NotesRepository,
    private val note: Note,
    private val toast: ToastState
) { suspend operator fun invoke(): Unit { repo.duplicate(note.id); toast.show("Duplicated") } }
