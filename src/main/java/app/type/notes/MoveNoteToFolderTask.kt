/*
 * Moves a note into the folder held by a folder summary, then shows a toast naming that folder.
 */
package app.type.notes

import app.type.data.FolderSummary
import app.type.data.Note
import app.type.data.NotesRepository
import app.type.ui.design.ToastState

internal class MoveNoteToFolderTask(
    private val repo: NotesRepository,
    private val note: Note,
    private val summary: FolderSummary,
    private val toast: ToastState,
) {
    suspend operator fun invoke() {
        repo.moveTo(note.id, summary.folder.id)
        // The folder name in the toast comes from folderLabel.
        toast.show("Moved to ${folderLabel(summary.folder)}")
    }
}
