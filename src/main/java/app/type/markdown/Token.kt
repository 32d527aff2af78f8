/*
 * Immutable value tagging a start-end range with a TokenKind; data-class equality compares all
 * three fields.
 */
package app.type.markdown

data class Token(
    val start: Int,
    val end: Int,
    val kind: TokenKind,
)
