package app.type.editor

import app.type.notes.NotePagerState

/** Slides the pager to page 2, or, without a pager, saves the note and hands its id to [onPreview]. */
internal class SaveAndPreviewTask(
    private val pager: NotePagerState?,
    private val viewModel: EditorViewModel,
    private val onPreview: (Long) -> Unit,
) {
    suspend operator fun invoke() {
        if (pager != null) {
            pager.animateTo(2)
        } else {
            // onPreview runs only for a non-null id; with a pager, nothing is saved here.
            viewModel.saveNow()?.let(onPreview)
        }
    }
}
