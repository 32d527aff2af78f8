package app.type.markdown

/**
 * Derives a note title from its content: the frontmatter title if there is one,
 * otherwise the first visible words with markdown syntax stripped.
 */
object NoteTitles {
  /**
   * Applied in this order, each at most once, so a heading, a quote prefix, then a list marker
   * with an optional task checkbox are peeled off one line.
   */
  private val STRIP =
    listOf(
      Regex("""^\s{0,3}#{1,6}\s+"""),
      Regex("""^\s*(?:>\s?)+"""),
      Regex("""^\s*(?:[-*+]|\d{1,9}[.)])\s+(?:\[[ xX]\]\s+)?"""),
    )
  /**
   * Order matters: links keep their label before emphasis marks are removed, and the JSX comment
   * pattern must run before its asterisks are stripped.
   */
  private val INLINE =
    listOf(
      Regex("""!?\[([^\]]*)\]\([^)]*\)""") to "$1",
      Regex("""\{/\*.*?\*/\}""") to "",
      Regex("""</?[A-Za-z][^>]*>""") to "",
      Regex("""[*_~`=]{1,3}""") to "",
    )
  private val FM_TITLE = Regex("""^title\s*[:=]\s*(.+?)\s*$""")

  /**
   * Extract a `title` value from leading frontmatter (the fences recognised by [Blocks]).
   * Null when there is no frontmatter, the closing fence comes before any title line,
   * or the first title line has an empty value. A simple `title: value` scan, not
   * full YAML/TOML.
   */
  fun frontmatterTitle(content: String): String? {
    val lines = content.lineSequence().iterator()
    if (!lines.hasNext()) return null
    val delimiter = Blocks.frontmatterDelimiter(lines.next()) ?: return null
    while (lines.hasNext()) {
      val line = lines.next()
      // The closing fence ends the scan without a title.
      if (line.trimEnd() == delimiter) return null
      val match = FM_TITLE.find(line) ?: continue
      // One pair of quotes is removed before trimming, so a quoted blank title still yields null.
      val value = match.groupValues[1].removeSurrounding("\"").removeSurrounding("'").trim()
      return value.ifEmpty { null }
    }
    return null
  }

  /**
   * Derive a title: frontmatter `title` if present, otherwise the first visible note
   * words with markdown/HTML/JSX syntax stripped, capped at [maxWords] words and
   * [maxChars] characters.
   */
  fun derive(
    content: String,
    maxWords: Int = 6,
    maxChars: Int = 60,
  ): String {
    frontmatterTitle(content)?.let { title ->
      return if (title.length > maxChars) title.take(maxChars).trimEnd() + "\u2026" else title
    }
    var inFrontmatter: String? = null
    var fence: BlockState.Fence? = null
    for ((i, raw) in content.lineSequence().withIndex()) {
      // Frontmatter is only recognised when its fence is the very first line.
      if (i == 0) {
        Blocks.frontmatterDelimiter(raw)?.let {
          inFrontmatter = it
          continue
        }
      }
      inFrontmatter?.let { closing ->
        if (raw.trimEnd() == closing) inFrontmatter = null
        continue
      }
      fence?.let { f ->
        if (Blocks.closesFence(raw, f)) fence = null
        continue
      }
      Blocks.fenceOpen(raw)?.let { fence = it; continue }
      // Module lines are skipped so they never become a title.
      if (raw.startsWith("import ") || raw.startsWith("export ")) continue
      var line = raw
      for (r in STRIP) line = r.replaceFirst(line, "")
      for ((r, rep) in INLINE) line = r.replace(line, rep)
      line = line.trim()
      // Lines made only of rule or table-border characters, such as "---" or "|---|", carry no
      // words.
      if (line.isEmpty() || line.all { it == '-' || it == '*' || it == '_' || it == '|' || it == ' ' }) continue
      val words = line.split(Regex("\\s+"))
      var title = words.take(maxWords).joinToString(" ")
      // With eight short words and maxWords 6, the result is the first six words plus an ellipsis.
      if (title.length > maxChars) {
        title = title.take(maxChars).trimEnd() + "\u2026"
      } else if (words.size > maxWords) {
        title += "\u2026"
      }
      return title
    }
    return ""
  }
}
