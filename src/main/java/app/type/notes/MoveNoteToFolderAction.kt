/*
 * Moves a note into the chosen folder, then shows a toast with the folder's name from folderLabel.
 */
package app.type.notes

import app.type.data.FolderSummary
import app.type.data.Note
import app.type.data.NotesRepository
import app.type.ui.design.ToastState

private class MoveNoteToFolderAction(
    private val repo: NotesRepository,
    private val note: Note,
    private val folderSummary: FolderSummary,
    private val toast: ToastState
) {
    /**
     * Only the summary's folder id goes to the repository, and the toast shows once moveTo
     * returns.
     */
    suspend operator fun invoke() { repo.moveTo(note.id, folderSummary.folder.id); toast.show("Moved to ${folderLabel(folderSummary.folder)}") }
}
