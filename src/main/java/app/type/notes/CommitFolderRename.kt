/*
 * Renames a folder through the repository; success clears the renaming state, while a refused
 * rename leaves it set and shows a duplicate-name error.
 */
package app.type.notes

import androidx.compose.runtime.MutableState
import app.type.data.Folder
import app.type.data.NotesRepository

internal suspend fun commitFolderRename(
    repo: NotesRepository, folder: Folder,
    name: String, renamingFolderState: MutableState<Folder?>,
    renameErrorState: MutableState<String?>,
) {
    val ok = repo.renameFolder(folder.id, name)
    if (ok) renamingFolderState.value = null
    else renameErrorState.value = "A folder with that name already exists."
}
