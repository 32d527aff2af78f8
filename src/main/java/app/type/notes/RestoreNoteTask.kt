/*
 * Puts a deleted note back through the repository, as DeleteNoteTask's undo does.
 */
package app.type.notes

import app.type.data.Note
import app.type.data.NotesRepository

internal class RestoreNoteTask(private val repo: NotesRepository, private val note: Note) {
    suspend operator fun invoke() = repo.restore(note)
}
