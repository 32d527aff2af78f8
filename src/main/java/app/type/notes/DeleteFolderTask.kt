/*
 * Deletes a folder through the repository and shows a toast whose Undo action restores the folder
 * with the notes that the deletion returned.
 */
package app.type.notes

import app.type.data.Folder
import app.type.data.NotesRepository
import app.type.ui.design.ToastState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteFolderTask(
    private val repo: NotesRepository,
    private val folder: Folder,
    private val toast: ToastState,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke() {
        // A null result from deleteFolder ends the task here, so no toast appears.
        val removed = repo.deleteFolder(folder.id) ?: return
        toast.show("Folder deleted", "Undo") {
            scope.launch { RestoreFolderTask(repo, removed)() }
        }
    }
}
