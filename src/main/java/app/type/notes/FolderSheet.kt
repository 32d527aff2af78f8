package app.type.notes

import app.type.data.Note

/** Which sheet the folder-level surface is showing; only one at a time. */
internal sealed interface FolderSheet {
    /** The file sheet for one note. */
    data class OfFile(
        val note: Note,
    ) : FolderSheet

    /** Moving [note] to another folder. */
    data class Move(
        val note: Note,
    ) : FolderSheet

    /** Creating a new file. */
    data object New : FolderSheet
}
