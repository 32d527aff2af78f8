package app.type.markdown

/** Highlights text into a [HighlightResult]; the single-argument form returns its tokens. */
interface SyntaxHighlighter {

  /**
   * Covers the whole text, keeping only the tokens.
   */
  fun highlight(text: CharSequence): List<Token> = highlight(text, 0, text.length).tokens

  fun highlight(text: CharSequence, from: Int, to: Int): HighlightResult

  fun structureSignature(text: CharSequence): Int
}
