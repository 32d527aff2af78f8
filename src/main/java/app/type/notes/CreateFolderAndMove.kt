/*
 * Creates a named folder, then either opens it when no note is being moved, or moves that note
 * into it and confirms by toast.
 */
package app.type.notes

import app.type.data.Note
import app.type.data.NotesRepository
import app.type.ui.design.ToastState

internal suspend fun createFolderAndMove(
    repo: NotesRepository, name: String,
    moving: Note?, toast: ToastState, onOpenFolder: (Long) -> Unit,
) {
    val id = repo.createFolder(name)
    if (moving == null) onOpenFolder(id) else {
        repo.moveTo(moving.id, id)
        toast.show("Moved")
    }
}
