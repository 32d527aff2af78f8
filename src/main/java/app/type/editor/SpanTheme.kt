/*
 * Maps each markdown TokenKind to the span objects used to draw it, with colours taken from the
 * theme. The custom lambda is consulted first, and any non-null result it returns replaces the
 * built-in choice. Headings get a size plus bold, code-like kinds get the code typeface when one
 * is set, and kinds with no branch get an empty list.
 */
package app.type.editor

import android.graphics.Typeface
import app.type.markdown.TokenKind

/** Best span representation for a TokenKind, by theme. */
class SpanTheme(
    val colors: EditorColors,
    val codeTypeface: Typeface?,
    private val custom: (TokenKind) -> List<Any>? = { null },
) {
    fun spansFor(kind: TokenKind): List<Any> {
        // A custom empty list is non-null, so it still overrides the default and leaves that kind
        // unstyled.
        custom(kind)?.let { return it }
        val c = colors
        return when (kind) {
            // Markdown punctuation and markers share the muted syntax colour.
            TokenKind.SYNTAX,
            TokenKind.THEMATIC_BREAK,
            TokenKind.CODE_INFO,
            TokenKind.LIST_MARKER,
            -> listOf(MdColor(c.syntax))

            TokenKind.HEADING_1 -> heading(1.6f)
            TokenKind.HEADING_2 -> heading(1.4f)
            TokenKind.HEADING_3 -> heading(1.25f)
            TokenKind.HEADING_4 -> heading(1.12f)
            // Scale 1.0 makes heading() drop the size span, so H5 and H6 are only bold.
            TokenKind.HEADING_5,
            TokenKind.HEADING_6,
            -> heading(1.0f)

            TokenKind.BOLD -> listOf(MdStyle(Typeface.BOLD))
            TokenKind.ITALIC -> listOf(MdStyle(Typeface.ITALIC))
            // Struck text is also dimmed with the secondary colour.
            TokenKind.STRIKETHROUGH -> listOf(MdStrike(), MdColor(c.secondary))
            TokenKind.HIGHLIGHT -> listOf(MdBackground(c.highlight))
            TokenKind.CODE_INLINE,
            TokenKind.CODE_BLOCK,
            -> mono(MdColor(c.code))

            TokenKind.LINK_TEXT -> listOf(MdColor(c.accent))
            TokenKind.LINK_URL -> listOf(MdColor(c.syntax))
            TokenKind.IMAGE_ALT -> listOf(MdColor(c.accent), MdStyle(Typeface.ITALIC))
            TokenKind.BLOCKQUOTE -> listOf(MdColor(c.secondary))
            TokenKind.TASK_DONE -> listOf(MdStrike(), MdColor(c.syntax))
            TokenKind.FRONTMATTER -> mono(MdColor(c.syntax))
            // ESM and JSX expressions share the jsxExpression colour and are monospaced like code.
            TokenKind.ESM -> mono(MdColor(c.jsxExpression))
            TokenKind.JSX_TAG -> listOf(MdColor(c.jsxTag))
            TokenKind.JSX_ATTRIBUTE -> listOf(MdColor(c.jsxAttribute))
            TokenKind.JSX_STRING -> listOf(MdColor(c.jsxString))
            TokenKind.JSX_EXPRESSION -> mono(MdColor(c.jsxExpression))
            TokenKind.COMMENT -> listOf(MdColor(c.syntax), MdStyle(Typeface.ITALIC))
            // Keywords and numbers reuse the JSX tag and attribute colours instead of having their
            // own.
            TokenKind.KEYWORD -> listOf(MdColor(c.jsxTag))
            TokenKind.NUMBER -> listOf(MdColor(c.jsxAttribute))
            else -> emptyList()
        }
    }

    // The exact comparison with 1f only matches the literal 1.0f passed above, and in that case no
    // MdSize span is added.
    private fun heading(scale: Float): List<Any> =
        if (scale == 1f) listOf(MdStyle(Typeface.BOLD)) else listOf(MdSize(scale), MdStyle(Typeface.BOLD))

    // MdCode is appended after the given spans only when codeTypeface is non-null; otherwise just
    // those spans are returned and the text keeps its normal font.
    private fun mono(vararg others: Any): List<Any> =
        codeTypeface?.let { others.toList() + MdCode(it) } ?: others.toList()
}
