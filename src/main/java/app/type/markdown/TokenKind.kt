/*
 * Wraps a string id in a value class that names the role of a styled span, and collects the known
 * roles as shared constants grouped into headings, inline spans, structural marks, JSX and generic
 * code. Equality follows the id, so a kind built anywhere from the same string equals the constant
 * here. The constructor is public, so other code can create ids beyond this set.
 */
package app.type.markdown

/**
 * Role classification of a single styled span.
 */
@JvmInline
value class TokenKind(val id: String) {
  companion object {
    // ---- Markdown headings ----
    val HEADING_1: TokenKind = TokenKind("heading-1")
    /**
     * Ids are lowercase hyphenated words, and the heading levels differ only in their final digit.
     */
    val HEADING_2: TokenKind = TokenKind("heading-2")
    val HEADING_3: TokenKind = TokenKind("heading-3")
    val HEADING_4: TokenKind = TokenKind("heading-4")
    val HEADING_5: TokenKind = TokenKind("heading-5")
    val HEADING_6: TokenKind = TokenKind("heading-6")

    /** Returns the `heading-N` kind for a level; anything other than 1..5 maps to level 6. */
    fun heading(level: Int): TokenKind = when (level) {
      // Example: heading(2) yields the kind with id heading-2, while heading(0) and heading(7)
      // both yield heading-6, so different out-of-range levels can't be told apart afterwards.
      1 -> HEADING_1
      2 -> HEADING_2
      3 -> HEADING_3
      4 -> HEADING_4
      5 -> HEADING_5
      else -> HEADING_6
    }

    // ---- Markdown syntax = delimiters around inline styles ----
    val SYNTAX: TokenKind = TokenKind("syntax")

    // ---- Markdown inline spans ----
    val BOLD: TokenKind = TokenKind("bold")
    val ITALIC: TokenKind = TokenKind("italic")
    val STRIKETHROUGH: TokenKind = TokenKind("strikethrough")
    val HIGHLIGHT: TokenKind = TokenKind("highlight")
    val CODE_INLINE: TokenKind = TokenKind("code-inline")
    val CODE_BLOCK: TokenKind = TokenKind("code-block")
    val CODE_INFO: TokenKind = TokenKind("code-info")

    // ---- Markdown structural ----
    val LINK_TEXT: TokenKind = TokenKind("link-text")
    val LINK_URL: TokenKind = TokenKind("link-url")
    val IMAGE_ALT: TokenKind = TokenKind("image-alt")
    val BLOCKQUOTE: TokenKind = TokenKind("blockquote")
    val LIST_MARKER: TokenKind = TokenKind("list-marker")
    val TASK_DONE: TokenKind = TokenKind("task-done")
    val THEMATIC_BREAK: TokenKind = TokenKind("thematic-break")
    val FRONTMATTER: TokenKind = TokenKind("frontmatter")
    val ESM: TokenKind = TokenKind("esm")

    // ---- JSX inside MDX ----
    val JSX_TAG: TokenKind = TokenKind("jsx-tag")
    /**
     * These ids carry a jsx- prefix, which keeps them distinct from the plain Markdown kinds
     * above.
     */
    val JSX_ATTRIBUTE: TokenKind = TokenKind("jsx-attribute")
    val JSX_STRING: TokenKind = TokenKind("jsx-string")
    val JSX_EXPRESSION: TokenKind = TokenKind("jsx-expression")

    // ---- Generic code tokens ----
    val COMMENT: TokenKind = TokenKind("comment")
    val KEYWORD: TokenKind = TokenKind("keyword")
    val NUMBER: TokenKind = TokenKind("number")
  }
}
