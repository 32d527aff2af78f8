package app.type.markdown

/** Highlighting output: the tokens found between [start] and [end]. */
data class HighlightResult(val start: Int, val end: Int, val tokens: List<Token>)
