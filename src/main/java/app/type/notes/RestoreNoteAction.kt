/*
 * Puts a deleted note back by handing the whole saved Note to the repository.
 */
package app.type.notes

import app.type.data.Note
import app.type.data.NotesRepository

internal class RestoreNoteAction(private val repo: NotesRepository, private val note: Note) {
    suspend operator fun invoke() {
        repo.restore(note)
    }
}
