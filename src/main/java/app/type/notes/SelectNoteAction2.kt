package app.type.notes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import app.type.data.Note

private class SelectNoteAction2(
    private val note: Note,
    private val targetDelegate: MutableState<Target?>,
    private val sheetOpenDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Writes through the delegates, so the caller's states get the note target and an open sheet.
     */
    override fun invoke() {
        var target by targetDelegate
        target = Target.OfNote(note)
        var sheetOpen by sheetOpenDelegate
        sheetOpen = true
    }
}
