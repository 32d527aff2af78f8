/*
 * Builds one note-list row from a note, the shared query and the folder names, then passes it to
 * ListRow. The more action stores the note in targetState and opens the sheet, so the sheet can
 * act on that note.
 */
package app.type.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.type.data.Note
import app.type.markdown.SearchMatches

// Each item is a note paired with its number of search matches.
class NoteItemContent(
    private val items: List<Any?>, private val onOpen: (Note) -> Unit,
    private val publishing: Publishing?, private val openNoteId: Long?,
    private val folderNames: Map<Long, String>, private val queryState: MutableState<String>,
    private val targetState: MutableState<Note?>, private val sheetOpenState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (note, matchCount) = items[index] as Pair<Note, Int>
        val path = note.folderId?.let { folderNames[it] }
        val query = queryState.value.trim()
        // A note whose folder id is in folderNames shows as "folder / fileName". A note with no
        // folder, or with an unknown folder id, shows its display title.
        val name = if (path != null) "$path / ${note.fileName}" else note.displayTitle
        val time = relative(note.updatedAt)
        // The match snippet for the trimmed query is used when one is found. Otherwise a plain
        // excerpt of the content is shown.
        val snippet = SearchMatches.snippet(note.content, query) ?: excerpt(note.content)
        // Remembered so the row keeps the same click lambda across recompositions until the note
        // or callback changes.
        val openNoteRow = remember(onOpen, note) { { onOpen(note) } }
        val onMore = remember(note) {
            {
                targetState.value = note
                sheetOpenState.value = true
            }
        }
        val code = note.isCode
        val badgeLabel = badge(note, publishing?.pageOf(note))
        // When no note is open, no row is selected.
        val selected = openNoteId != null && note.id == openNoteId
        ListRow(
            name, time, snippet, false, openNoteRow, onMore, code,
            false, badgeLabel, selected, query, matchCount
        )
    }
}
