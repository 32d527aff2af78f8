package app.type.notes

import androidx.compose.runtime.Composable

import app.type.data.Note
import app.type.data.publish.PublishedPage
import app.type.markdown.SearchMatches

/**
 * One note of the main list. With a [query] it is a search result: "folder / file" for a filed
 * note, the matching snippet and the number of [matches]; without one, the title and excerpt.
 */
@Composable
fun NoteRow(
    note: Note,
    folder: String? = null,
    query: String? = null,
    published: PublishedPage?,
    open: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onMore: () -> Unit,
    matches: Int? = null,
) {
    if (query == null) {
        ListRow(
            title = note.displayTitle,
            meta = meta(note),
            detail = excerpt(note.content),
            highlighted = selected,
            onClick = onClick,
            onLongPress = onMore,
            badge = badge(note, published),
            current = open,
        )
    } else {
        val needle = query.trim()
        ListRow(
            if (folder != null) "$folder / ${note.fileName}" else note.displayTitle,
            relative(note.updatedAt),
            // An excerpt is used when the query yields no snippet.
            SearchMatches.snippet(note.content, needle) ?: excerpt(note.content),
            selected, onClick, onMore, note.isCode,
            false, badge(note, published), open, needle, matches,
        )
    }
}
