/*
 * Wraps a note as a no-argument callback that passes its id to onOpen.
 */
package app.type.notes

import app.type.data.Note

private class OpenNoteAction(private val onOpen: (Long) -> Unit, private val note: Note) : () -> Unit {
    override fun invoke() = onOpen(note.id)
}
