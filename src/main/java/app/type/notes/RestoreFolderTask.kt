/*
 * Restores a folder together with its notes from the pair that DeleteFolderTask passes for undo.
 */
package app.type.notes

import app.type.data.Folder
import app.type.data.Note
import app.type.data.NotesRepository

internal class RestoreFolderTask(
    private val repo: NotesRepository,
    private val removed: Pair<Folder, List<Note>>,
) {
    suspend operator fun invoke() {
        // The first value is the folder and the second is its notes.
        val (folder, notes) = removed
        repo.restoreFolder(folder, notes)
    }
}
