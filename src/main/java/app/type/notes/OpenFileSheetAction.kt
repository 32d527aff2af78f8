/*
 * Callable that shows a file's sheet: it first sets the sheet content to that file, then marks the
 * sheet open.
 */
package app.type.notes

import androidx.compose.runtime.MutableState

import app.type.data.Note

private class OpenFileSheetAction(
    private val file: Note,
    private val sheetState: MutableState<FolderSheet?>,
    private val sheetOpenState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        sheetState.value = FolderSheet.OfFile(file)
        sheetOpenState.value = true
    }
}
