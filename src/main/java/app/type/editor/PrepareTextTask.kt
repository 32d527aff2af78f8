package app.type.editor

/** Runs [MarkdownEditText.prepare] for the given text and position. */
internal class PrepareTextTask(
    private val editText: MarkdownEditText,
    private val text: String,
    private val at: Int,
) {
    /**
     * Suspends until prepare returns; text and position are fixed at construction.
     */
    suspend operator fun invoke(): MarkdownEditText.Prepared = editText.prepare(text, at)
}
