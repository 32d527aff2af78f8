package app.type.notes

import app.type.data.Note
import app.type.data.NotesRepository

// Stores whether this note opens in preview.
private class SetPreviewAction(
    private val repo: NotesRepository,
    private val note: Note,
    private val preview: Boolean
) {
    /**
     * Only the note's id is read; other fields are ignored.
     */
    suspend operator fun invoke() { repo.setOpensInPreview(note.id, preview) }
}
