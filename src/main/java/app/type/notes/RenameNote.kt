package app.type.notes

import androidx.compose.runtime.MutableState

import app.type.data.Note
import app.type.data.NotesRepository

/**
 * Renames a file via the repository. [NotesRepository.renameFile] returns false when another
 * file in the same folder already has that name; the rename then stays pending and the error
 * message is set instead.
 */
internal suspend fun renameFile(
    repo: NotesRepository,
    note: Note,
    name: String,
    renaming: MutableState<Note?>,
    renameError: MutableState<String?>,
) {
    // On a false result renaming keeps the note, so the rename stays open for another name.
    if (repo.renameFile(note.id, name)) {
        renaming.value = null
    } else {
        renameError.value = "Another file in this folder has that name."
    }
}

internal suspend fun renameNote(
    repo: NotesRepository, note: Note,
    title: String,
) {
    // The title is passed on as given, with no trimming or check.
    repo.rename(note.id, title)
}
