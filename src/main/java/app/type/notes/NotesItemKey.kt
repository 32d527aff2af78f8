package app.type.notes

import app.type.data.Note

/** An item's stable key, derived from the captured [key] over the shared [items] list. */
class NotesItemKey(
    private val key: (Note) -> Any,
    private val items: List<Note>,
) : (Int) -> Any {
    /**
     * The index must fall within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
