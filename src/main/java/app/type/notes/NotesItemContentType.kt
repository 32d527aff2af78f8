package app.type.notes

import app.type.data.Note

/** An item's content type, derived from the captured [contentType] over the shared [items] list. */
class NotesItemContentType(
    private val contentType: (Note) -> Any?,
    private val items: List<Note>,
) : (Int) -> Any? {
    /**
     * The index must fall within items; a null content type passes through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
