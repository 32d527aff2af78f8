package app.type.editor

/** Saves the note immediately and returns its id, or null. */
internal class SaveNowTask(private val viewModel: EditorViewModel) {
    /**
     * Null comes straight from saveNow, so callers must handle a missing id.
     */
    suspend operator fun invoke(): Long? = viewModel.saveNow()
}
