/*
 * Immutable value pairing a start-end range and text with a selection; selectionEnd defaults to
 * selectionStart, giving an empty selection.
 */
package app.type.markdown

data class TextEdit(
    val start: Int,
    val end: Int,
    val text: String,
    val selectionStart: Int,
    val selectionEnd: Int = selectionStart,
)
