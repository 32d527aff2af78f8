/*
 * Saves through the repository whether the note opens in preview and returns whatever
 * setOpensInPreview returns.
 */
package app.type.notes

import app.type.data.Note
import app.type.data.NotesRepository

internal class SetOpensInPreviewTask(
    private val repo: NotesRepository,
    private val note: Note,
    private val preview: Boolean,
) {
    suspend operator fun invoke() = repo.setOpensInPreview(note.id, preview)
}
