package app.type.notes

import androidx.compose.runtime.Composable

import app.type.data.Note
import app.type.data.publish.PublishedPage

/** One file of a folder: its file name in mono, [detail] beneath, [writing] marks the open one. */
@Composable
fun FileRow(
    note: Note,
    detail: String,
    published: PublishedPage?,
    writing: Boolean,
    onClick: () -> Unit,
    onMore: () -> Unit,
) {
    ListRow(
        note.fileName ?: note.displayTitle,
        meta(note),
        detail,
        false,
        onClick,
        onMore,
        true,
        note.isCode,
        badge(note, published),
        writing,
    )
}
