package app.type.notes

import app.type.data.Note
import app.type.data.NotesRepository

private suspend fun renameNote(
    repo: NotesRepository, note: Note,
    title: String,
) {
    // The title is passed on as given, with no trimming or check.
    repo.rename(note.id, title)
}
