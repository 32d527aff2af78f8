package app.type.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.type.data.Note

/**
 * Renders one note row of the list. The shared parameters (open action, sheet/target state, …) are captured as
 * fields.
 */
class NotesItemContent(
    private val items: List<Note>,
    private val onOpen: (Note) -> Unit,
    private val publishing: Publishing?,
    private val openNoteId: Long?,
    private val sheetOpen: MutableState<Boolean>,
    private val target: MutableState<Target?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The lazy list must pass an index within the shared items list.
        val note = items[index]
        // onClick is re-remembered when onOpen or note changes; onLongClick only on note, since it
        // writes to fixed state holders.
        ListRow(
            title = note.displayTitle,
            meta = meta(note),
            detail = excerpt(note.content),
            // Highlighted while the sheet is open on this very note
            highlighted = sheetOpen.value && (target.value as? Target.OfNote)?.note?.id == note.id,
            onClick = remember(onOpen, note) { { onOpen(note) } },
            onLongPress =
                remember(note) {
                    {
                        // Set the target before opening, so the opened sheet already sees this
                        // note.
                        target.value = Target.OfNote(note)
                        sheetOpen.value = true
                    }
                },
            badge = badge(note, publishing?.pageOf(note)),
            current = openNoteId != null && note.id == openNoteId,
        )
    }
}
