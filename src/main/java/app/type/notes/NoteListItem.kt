/*
 * Builds the row lambda for the folder's lazy file list, binding open and sheet callbacks to each
 * note via remember. A row shows as selected while the sheet is open on a note with its id.
 */
package app.type.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.type.data.Note
import app.type.markdown.NoteTitles

/** One row of the folder's file list. */
internal fun noteListItem(
    onOpen: (Note) -> Unit,
    publishing: Publishing?,
    openNoteId: Long?,
    sheetOpen: MutableState<Boolean>,
    sheet: MutableState<FolderSheet?>,
): @Composable LazyItemScope.(Note) -> Unit =
        { n ->
            val openNote = remember(onOpen, n) { { onOpen(n) } }
            val openSheet = remember(n) {
                {
                    // Records which note the sheet is for; the selected check compares this note's
                    // id, not the object itself.
                    sheet.value = FolderSheet.OfFile(n)
                    // Both states are shared by every row, so opening one row's sheet deselects
                    // the row that was selected before.
                    sheetOpen.value = true
                }
            }
            ListRow(
                n.fileName ?: n.displayTitle,
                meta(n),
                if (n.isCode) componentSummary(n.content) else NoteTitles.derive(n.content),
                sheetOpen.value && (sheet.value as? FolderSheet.OfFile)?.note?.id == n.id,
                openNote,
                openSheet,
                true,
                n.isCode,
                badge(n, publishing?.pageOf(n)),
                // Highlights the note that is currently open.
                openNoteId != null && n.id == openNoteId,
            )
        }
