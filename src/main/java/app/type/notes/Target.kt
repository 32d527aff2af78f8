package app.type.notes

import app.type.data.FolderSummary
import app.type.data.Note

/** What a list sheet is acting on: a note or a folder. */
sealed interface Target {
    data class OfFolder(
        val summary: FolderSummary,
    ) : Target

    /**
     * Rows compare this note's id to highlight while the sheet is open.
     */
    data class OfNote(
        val note: Note,
    ) : Target

    /** A note being moved; distinct from [OfNote]. */
    data class MoveNote(
        val note: Note,
    ) : Target
}
