package app.type.markdown

/** Literal, case-insensitive match ranges of a search query within text. */
object SearchMatches {
  fun ranges(text: String, query: String): List<IntRange> {
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    val out = ArrayList<IntRange>()
    var from = 0
    while (true) {
      val i = text.indexOf(q, from, ignoreCase = true)
      if (i < 0) break
      out.add(i until i + q.length)
      // Matches never overlap: "aa" in "aaaa" gives 0..1 and 2..3.
      from = i + q.length
    }
    return out
  }

  fun count(text: String, query: String): Int = ranges(text, query).size

  /** The trimmed line holding the first match, cut to about [width] characters around it; null when nothing matches. */
  fun snippet(content: String, query: String, width: Int = 48): String? {
    val q = query.trim()
    val at = content.indexOf(q, ignoreCase = true).takeIf { q.isNotEmpty() && it >= 0 } ?: return null
    // When the match is at 0, lastIndexOf returns -1, so the line starts at 0.
    val lineStart = content.lastIndexOf('\n', at - 1) + 1
    val lineEnd = content.indexOf('\n', at).let { if (it < 0) content.length else it }
    val line = content.substring(lineStart, lineEnd).trim()
    if (line.length <= width) return line
    val rel = (line.indexOf(q, ignoreCase = true)).coerceAtLeast(0)
    // Puts the match about a third into the window; with width 48 and a 6-character query, start
    // is 14 before it, clamped to fit.
    val start = (rel - (width - q.length) / 3).coerceIn(0, (line.length - width).coerceAtLeast(0))
    val end = (start + width).coerceAtMost(line.length)
    return (if (start > 0) "…" else "") + line.substring(start, end).trim() +
      (if (end < line.length) "…" else "")
  }
}
