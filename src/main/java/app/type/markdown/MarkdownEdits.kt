package app.type.markdown

/**
 * Pure Markdown editing commands. Most commands map (text, selectionStart, selectionEnd)
 * to a [TextEdit].
 */
object MarkdownEdits {

    const val INDENT = "    "

    /** Toggle [prefix]/[suffix] (default both = prefix) around the selection or word. */
    fun toggleWrap(text: String, selStart: Int, selEnd: Int, prefix: String, suffix: String = prefix): TextEdit {
        var s = minOf(selStart, selEnd)
        var e = maxOf(selStart, selEnd)

        // Remove when the selection is already wrapped by the markers.
        if (s >= prefix.length && e + suffix.length <= text.length &&
            text.regionMatches(s - prefix.length, prefix, 0, prefix.length) &&
            text.regionMatches(e, suffix, 0, suffix.length) &&
            !(prefix == "*" && isDoubled(text, s - 1, e, '*'))
        ) {
            val inner = text.substring(s, e)
            return TextEdit(s - prefix.length, e + suffix.length, inner,
                s - prefix.length, e - prefix.length)
        }

        // Remove when the selection itself includes the markers.
        if (e - s >= prefix.length + suffix.length &&
            text.startsWith(prefix, s) && text.regionMatches(e - suffix.length, suffix, 0, suffix.length)
        ) {
            val inner = text.substring(s + prefix.length, e - suffix.length)
            return TextEdit(s, e, inner, s, s + inner.length)
        }

        // Add — with no selection, wrap the word under the caret.
        if (s == e) {
            val (ws, we) = wordAt(text, s)
            if (we <= ws) return TextEdit(s, e, prefix + suffix, s + prefix.length)
            s = ws
            e = we
        }
        val inner = text.substring(s, e)
        val out = prefix + inner + suffix
        return TextEdit(s, e, out, s + prefix.length, s + prefix.length + inner.length)
    }

    private fun isDoubled(text: String, before: Int, after: Int, c: Char): Boolean =
        before - 1 >= 0 && text[before - 1] == c && after + 1 < text.length && text[after + 1] == c

    /** The [start, end) bounds of the word (letters/digits/apostrophe/hyphen) containing [pos]. */
    fun wordAt(text: String, pos: Int): Pair<Int, Int> {
        var s = pos
        var e = pos
        while (s > 0 && isWordChar(text[s - 1])) s--
        while (e < text.length && isWordChar(text[e])) e++
        return s to e
    }

    private fun isWordChar(c: Char) = c.isLetterOrDigit() || c == '\'' || c == '-'

    // ── Line-based transforms ────────────────────────────────────────────────

    /** The [start, end) range of the whole lines touched by a selection. */
    fun lineRange(text: String, selStart: Int, selEnd: Int): Pair<Int, Int> {
        val s = minOf(selStart, selEnd)
        var e = maxOf(selStart, selEnd)
        if (e > s && e > 0 && text[e - 1] == '\n') e -= 1
        val lineStart = text.lastIndexOf('\n', (s - 1)).let { if (it == -1 || s <= 0) 0 else it + 1 }
        val lineEnd = text.indexOf('\n', e).let { if (it == -1) text.length else it }
        return lineStart to lineEnd
    }

    private fun mapLines(
        text: String,
        selStart: Int,
        selEnd: Int,
        transform: (List<String>) -> List<String>,
    ): TextEdit {
        val (ls, le) = lineRange(text, selStart, selEnd)
        val block = text.substring(ls, le)
        val lines = block.split('\n')
        val newBlock = transform(lines).joinToString("\n")
        // Keep the caret anchored to the end of the edited line — so a single-line
        // command (list-toggle, indent, cycle-heading…) lands after the new marker, ready
        // to type. Otherwise the whole edited block is selected.
        val collapsed = selStart == selEnd
        return if (collapsed && lines.size == 1) {
            val caret = (ls + newBlock.length - (le - selStart)).coerceIn(ls, ls + newBlock.length)
            TextEdit(ls, le, newBlock, caret)
        } else {
            TextEdit(ls, le, newBlock, ls, ls + newBlock.length)
        }
    }

    fun indent(text: String, selStart: Int, selEnd: Int): TextEdit =
        mapLines(text, selStart, selEnd) { lines -> lines.map { INDENT + it } }

    fun outdent(text: String, selStart: Int, selEnd: Int): TextEdit =
        mapLines(text, selStart, selEnd) { lines ->
            lines.map { line ->
                when {
                    line.startsWith("\t") -> line.substring(1)
                    else -> {
                        var lead = line.takeWhile { it == ' ' }
                        line.substring(minOf(lead.length, INDENT.length))
                    }
                }
            }
        }

    enum class LineStyle { BULLET, NUMBERED, TASK, QUOTE }

    private val LIST_PREFIX = Regex("""^([ \t]*)(?:[-*+]|\d{1,9}[.)])[ \t]+(?:\[[ xX]\][ \t]+)?""")
    private val HEADING_PREFIX = Regex("""^(#{1,6})[ \t]+""")
    private val QUOTE_PREFIX = Regex("""^>[ \t]?""")

    /** Toggle a bullet / numbered / task / quote prefix across the touched lines. */
    fun toggleLineStyle(text: String, selStart: Int, selEnd: Int, style: LineStyle): TextEdit =
        mapLines(text, selStart, selEnd) { lines ->
            val has: (String) -> Boolean = when (style) {
                LineStyle.BULLET -> { l -> Regex("""^[ \t]*[-*+][ \t]+(?!\[[ xX]\])""").containsMatchIn(l) }
                LineStyle.NUMBERED -> { l -> Regex("""^[ \t]*\d{1,9}[.)][ \t]+""").containsMatchIn(l) }
                LineStyle.TASK -> { l -> Regex("""^[ \t]*[-*+][ \t]+\[[ xX]\]""").containsMatchIn(l) }
                LineStyle.QUOTE -> { l -> l.startsWith(">") }
            }
            // Blank lines don't decide the toggle direction unless there is nothing else.
            val nonBlank = lines.filter { !it.isBlank() }.ifEmpty { lines }
            val allMatch = nonBlank.all(has)
            var n = 0
            lines.map { line ->
                if (line.isBlank() && lines.size > 1) return@map line
                when (style) {
                    LineStyle.QUOTE -> if (allMatch) QUOTE_PREFIX.replaceFirst(line, "") else "> $line"
                    else -> if (allMatch) {
                        LIST_PREFIX.replaceFirst(line, "$1")
                    } else {
                        val m = LIST_PREFIX.find(line)
                        val indent = m?.groupValues?.get(1) ?: line.takeWhile { it == ' ' || it == '\t' }
                        val rest = LIST_PREFIX.replaceFirst(line, "").trimStart(' ', '\t')
                        indent + when (style) {
                            LineStyle.BULLET -> "- "
                            LineStyle.NUMBERED -> { n += 1; "$n. " }
                            LineStyle.TASK -> "- [ ] "
                            else -> ""
                        } + rest
                    }
                }
            }
        }

    // ── Headings ─────────────────────────────────────────────────────────────

    /** Cycle the heading level of the touched lines: none → H1 → … → H6 → none. */
    fun cycleHeading(text: String, selStart: Int, selEnd: Int): TextEdit =
        mapLines(text, selStart, selEnd) { lines ->
            lines.map { line ->
                val m = HEADING_PREFIX.find(line)
                when {
                    m == null -> "# $line"
                    m.groupValues[1].length >= 6 -> line.substring(m.range.last + 1)
                    else -> "#$line"
                }
            }
        }

    /** Set every touched line to [level] (capped at 6); 0 removes any heading. */
    fun setHeading(text: String, selStart: Int, selEnd: Int, level: Int): TextEdit =
        mapLines(text, selStart, selEnd) { lines ->
            lines.map { line ->
                val body = HEADING_PREFIX.replaceFirst(line, "")
                if (level > 0) "#".repeat(level.coerceAtMost(6)) + " " + body else body
            }
        }

    /** Toggle the checkbox of task-list lines. */
    fun toggleTaskDone(text: String, selStart: Int, selEnd: Int): TextEdit =
        mapLines(text, selStart, selEnd) { lines ->
            lines.map { line ->
                val m = Regex("""^([ \t]*[-*+][ \t]+\[)([ xX])(\])""").find(line)
                if (m == null) {
                    line
                } else {
                    val c = if (m.groupValues[2] == " ") "x" else " "
                    m.groupValues[1] + c + m.groupValues[3] + line.substring(m.range.last + 1)
                }
            }
        }

    // ── Inserts ──────────────────────────────────────────────────────────────

    /** `[label](https://)` — wraps the selection as the label, or drops a scaffold. */
    fun link(text: String, selStart: Int, selEnd: Int): TextEdit {
        val s = minOf(selStart, selEnd)
        val e = maxOf(selStart, selEnd)
        val sel = text.substring(s, e)
        return if (sel.startsWith("http://") || sel.startsWith("https://")) {
            // Selection is a URL → make it the target, cursor in the label.
            val out = "[](" + sel + ")"
            TextEdit(s, e, out, s + 1)
        } else if (sel.isEmpty()) {
            TextEdit(s, e, "[](https://)", s + 1)
        } else {
            val out = "[$sel](https://)"
            val caret = s + 1 + sel.length + 2 // inside the parens
            TextEdit(s, e, out, caret, caret + 8)
        }
    }

    fun image(text: String, selStart: Int, selEnd: Int): TextEdit {
        val s = minOf(selStart, selEnd)
        val e = maxOf(selStart, selEnd)
        val alt = text.substring(s, e)
        val out = "![$alt]()"
        val caret = s + 2 + alt.length + 2
        return TextEdit(s, e, out, if (alt.isEmpty()) s + 2 else caret)
    }

    /** Insert a block, ensuring it sits on its own lines; caret lands at [caretOffset] into the block. */
    fun insertBlock(text: String, selStart: Int, selEnd: Int, block: String, caretOffset: Int = block.length): TextEdit {
        val s = minOf(selStart, selEnd)
        val e = maxOf(selStart, selEnd)
        val before = if (s == 0 || text[s - 1] == '\n') "" else "\n"
        val after = if (e >= text.length || text[e] == '\n') "" else "\n"
        val inserted = before + block + after
        return TextEdit(s, e, inserted, s + before.length + caretOffset)
    }

    fun codeBlock(text: String, selStart: Int, selEnd: Int): TextEdit {
        val s = minOf(selStart, selEnd)
        val e = maxOf(selStart, selEnd)
        val code = text.substring(s, e)
        return insertBlock(text, s, e, "```\n" + code + "\n```", caretOffset = 3)
    }

    fun horizontalRule(text: String, selStart: Int, selEnd: Int): TextEdit =
        insertBlock(text, selEnd, selEnd, "---\n")

    fun table(text: String, selStart: Int, selEnd: Int): TextEdit =
        insertBlock(
            text, selEnd, selEnd,
            "| Column | Column |\n| ------ | ------ |\n|        |        |",
            // Caret under the first header cell: inside the block, two chars past the start.
            caretOffset = 2,
        )

    fun jsxComponent(text: String, selStart: Int, selEnd: Int, name: String = "Component"): TextEdit {
        val s = minOf(selStart, selEnd)
        val e = maxOf(selStart, selEnd)
        val sel = text.substring(s, e)
        return if (sel.isEmpty()) {
            TextEdit(s, e, "<$name />", s + 1, s + 1 + name.length)
        } else {
            TextEdit(s, e, "<$name>$sel</$name>", s + 1, s + 1 + name.length)
        }
    }

    fun mdxComment(text: String, selStart: Int, selEnd: Int): TextEdit =
        toggleWrap(text, selStart, selEnd, "{/* ", " */}")

    // ── Smart Enter ──────────────────────────────────────────────────────────

    /**
     * Code-friendly Enter: carry the previous line's indentation into the new line, and one
     * extra [unit] when the previous line opens another level (ends in `{`, `(`, `[` or an
     * opening tag). Returns null when there's nothing to add — e.g. the previous line is
     * blank or isn't indented and opens nothing.
     */
    fun continueCode(text: String, cursor: Int, unit: String = "  "): TextEdit? {
        if (cursor <= 0 || text[cursor - 1] != '\n') return null
        val prevEnd = cursor - 1
        val prevStart = text.lastIndexOf('\n', prevEnd - 1) + 1
        val prev = text.substring(prevStart, prevEnd)
        if (prev.isBlank()) return null
        val t = prev.trimEnd()
        // A line ending in `>` (but not `/>` or `=>`) may open a JSX element, so the new
        // line indents too.
        val opensJsxTag = t.endsWith(">") && !t.endsWith("/>") && !t.endsWith("=>") &&
            Regex("""<[A-Za-z]""").containsMatchIn(t) && !Regex("""</""").containsMatchIn(t)
        val openers = t.endsWith("{") || t.endsWith("(") || t.endsWith("[") || opensJsxTag
        val carry = prev.takeWhile { it == ' ' || it == '\t' } + if (openers) unit else ""
        if (carry.isEmpty()) return null
        return TextEdit(cursor, cursor, carry, cursor + carry.length)
    }

    /**
     * Smart Enter at [cursor] (right after a freshly inserted newline). Continues a bullet /
     * numbered list, task list, or block quote — or, when the previous line is an *empty*
     * list/quote item, drops the marker to end the block. Returns null when there's nothing
     * to do (the caller should insert a plain newline).
     */
    fun continueBlock(text: String, cursor: Int): TextEdit? {
        if (cursor <= 0 || text[cursor - 1] != '\n') return null
        val prevEnd = cursor - 1
        val prevStart = text.lastIndexOf('\n', prevEnd - 1) + 1
        val prev = text.substring(prevStart, prevEnd)

        val list = Regex("""^([ \t]*)(?:([-*+])|(\d{1,9})([.)]))([ \t]+)(\[[ xX]\](?:[ \t]+|$))?""").find(prev)
        if (list != null) {
            val body = prev.substring(list.range.last + 1)
            if (body.isBlank()) return TextEdit(prevStart, cursor, "", prevStart) // end the list
            val indent = list.groupValues[1]
            val marker = list.groupValues[3].toIntOrNull()?.let { (it + 1).toString() + list.groupValues[4] }
                ?: list.groupValues[2]
            val task = if (list.groupValues[6].isNotEmpty()) "[ ] " else ""
            val insert = indent + marker + list.groupValues[5] + task
            return TextEdit(cursor, cursor, insert, cursor + insert.length)
        }

        val quote = Regex("""^[ \t]*(?:>[ \t]?)+""").find(prev)
        if (quote != null) {
            val body = prev.substring(quote.range.last + 1)
            if (body.isBlank()) return TextEdit(prevStart, cursor, "", prevStart)
            val insert = quote.value
            return TextEdit(cursor, cursor, insert, cursor + insert.length)
        }

        // Otherwise keep the code indentation going (functions, blocks, JSX, arrays…).
        val indent = prev.takeWhile { it == ' ' || it == '\t' }
        if (indent.isNotEmpty() && prev.isNotBlank()) {
            return TextEdit(cursor, cursor, indent, cursor + indent.length)
        }
        return null
    }
}
