/*
 * Splits JSX/TypeScript text into keyword, string, comment, number and tag tokens with absolute
 * offsets. Both public methods walk the text from its start through scanLine, one line at a time.
 * They pass a State from each line to the next, so an unclosed block comment or template literal
 * colours the lines that follow. highlight collects tokens only for lines that reach the requested
 * range. structureSignature collects none and only hashes where the carried state changes.
 */
package app.type.markdown

/**
 * A small, dependency-free JSX/TypeScript token scanner.
 *
 * Recognises keywords, string and template literals, comments (line, block,
 * and JSX `{/* */}`), numbers, and tags.
 *
 * Multi-line constructs carry their lexical state from line to line, so a block
 * comment opened on one line stays comment for every line after it. That still
 * tokenizes a single line at a time.
 */
internal class CodeHighlighter : SyntaxHighlighter {

    /**
     * BLOCK_COMMENT and TEMPLATE carry over when their closer is missing from a line; CODE is
     * where every scan begins.
     */
    private enum class State { CODE, BLOCK_COMMENT, TEMPLATE }

    /**
     * It always rescans from offset 0 so the state at from is right, and lines wholly before from
     * are scanned without collecting tokens; e.g. on "a\nb" with from=2, to=3, line "a" is skipped
     * and the range returned is 2..3.
     */
    override fun highlight(text: CharSequence, from: Int, to: Int): HighlightResult {
        val tokens = ArrayList<Token>()
        var state = State.CODE
        var rangeStart = -1
        var rangeEnd = 0
        val len = text.length
        val lo = from.coerceIn(0, len)
        val hi = to.coerceIn(lo, len)

        var lineStart = 0
        var pos = 0
        // The test uses <= so that an empty line after a trailing newline is still scanned.
        while (pos <= len) {
            val lineEnd = indexOfNewlineOrEnd(text, pos)
            val line = text.subSequence(pos, lineEnd).toString()
            // A line ending at or after lo overlaps the range; lines before it only advance the
            // state.
            val emit = lineEnd >= lo
            if (emit) {
                if (rangeStart < 0) rangeStart = pos
                rangeEnd = lineEnd
            }
            state = scanLine(line, lineStart, state, if (emit) tokens else null)
            lineStart = lineEnd + 1
            // The loop breaks only once lineEnd reaches hi or len, both at least lo, so the last
            // scanned line was emitted and rangeStart is set.
            if (lineEnd >= hi || lineEnd >= len) break
            pos = lineStart
        }
        return HighlightResult(maxOf(rangeStart, 0), rangeEnd, tokens)
    }

    /**
     * It hashes the line index and new state wherever a line ends in a different state than it
     * began, then the final state, so edits that keep every multi-line boundary in place give the
     * same value; text with no block comments or templates yields 17*31+0 = 527.
     */
    override fun structureSignature(text: CharSequence): Int {
        var state = State.CODE
        var h = 17
        var pos = 0
        var index = 0
        while (pos <= text.length) {
            val end = indexOfNewlineOrEnd(text, pos)
            val next = scanLine(text.subSequence(pos, end).toString(), pos, state, null)
            if (next != state) {
                h = h * 31 + index
                h = h * 31 + next.ordinal
            }
            state = next
            if (end >= text.length) break
            pos = end + 1
            index++
        }
        return h * 31 + state.ordinal
    }

    /** Index of the next '\n' at or after [from], or the end of [text]. */
    private fun indexOfNewlineOrEnd(text: CharSequence, from: Int): Int {
        var end = from
        while (end < text.length && text[end] != '\n') end++
        return end
    }

    /**
     * Scans one line starting in [start]. Emits tokens when [out] is non-null and
     * returns the state to carry to the next line.
     */
    private fun scanLine(line: String, offset: Int, start: State, out: MutableList<Token>?): State {
        var state = start
        var i = 0
        val n = line.length

        // This turns line-relative indices into absolute offsets and drops empty ranges.
        fun emit(s: Int, e: Int, kind: TokenKind) {
            if (out != null && e > s) out += Token(offset + s, offset + e, kind)
        }

        while (i < n) {
            when (state) {
                State.BLOCK_COMMENT -> {
                    val end = line.indexOf("*/", i)
                    if (end < 0) {
                        emit(i, n, TokenKind.COMMENT)
                        return state
                    }
                    emit(i, end + 2, TokenKind.COMMENT)
                    i = end + 2
                    state = State.CODE
                }
                State.TEMPLATE -> {
                    // A backslash skips the next character, so an escaped backtick doesn't close
                    // the literal.
                    var j = i
                    while (j < n && line[j] != '`') {
                        if (line[j] == '\\') j++
                        j++
                    }
                    if (j >= n) {
                        emit(i, n, TokenKind.JSX_STRING)
                        return state
                    }
                    emit(i, j + 1, TokenKind.JSX_STRING)
                    i = j + 1
                    state = State.CODE
                }
                State.CODE -> {
                    val c = line[i]
                    when {
                        line.startsWith("//", i) -> {
                            emit(i, n, TokenKind.COMMENT)
                            i = n
                        }
                        line.startsWith("/*", i) -> {
                            state = State.BLOCK_COMMENT
                            emit(i, i + 2, TokenKind.COMMENT)
                            i += 2
                        }
                        line.startsWith("{/*", i) -> {
                            // JSX comment opener; skip the brace so the comment is handled next.
                            i += 1
                        }
                        c == '`' -> {
                            emit(i, i + 1, TokenKind.JSX_STRING)
                            i += 1
                            state = State.TEMPLATE
                        }
                        // A quote left open at the line's end stops there, so unlike templates,
                        // quoted strings never carry over.
                        c == '"' || c == '\'' -> {
                            var j = i + 1
                            while (j < n && line[j] != c) {
                                if (line[j] == '\\') j++
                                j++
                            }
                            val e = minOf(j + 1, n)
                            emit(i, e, TokenKind.JSX_STRING)
                            i = e
                        }
                        c == '<' && i + 1 < n && (line[i + 1].isLetter() || line[i + 1] == '/' || line[i + 1] == '>') &&
                            isTagContext(line, i) -> {
                            val m = TAG.find(line, i)
                            if (m != null && m.range.first == i) {
                                // SYNTAX covers "<" or "</" and JSX_TAG the name, so "</div" gives
                                // two characters of SYNTAX, then "div"; for a fragment "<>" only
                                // "<" is marked.
                                emit(i, i + m.groupValues[1].length + 1, TokenKind.SYNTAX)
                                m.groups[2]?.let { name -> emit(name.range.first, name.range.last + 1, TokenKind.JSX_TAG) }
                                i = m.range.last + 1
                            } else {
                                i += 1
                            }
                        }
                        // A number starts only at a digit not preceded by a letter, digit or
                        // underscore, then takes letters, digits, dots and underscores, so "0x1F"
                        // and "3.14" are single tokens.
                        c.isDigit() && (i == 0 || !line[i - 1].isLetterOrDigit() && line[i - 1] != '_') -> {
                            var j = i
                            while (j < n && (line[j].isLetterOrDigit() || line[j] == '.' || line[j] == '_')) j++
                            emit(i, j, TokenKind.NUMBER)
                            i = j
                        }
                        // Whole identifiers are consumed even when they aren't keywords, so their
                        // inner digits never become numbers.
                        c.isLetter() || c == '_' || c == '$' -> {
                            var j = i
                            while (j < n && (line[j].isLetterOrDigit() || line[j] == '_' || line[j] == '$')) j++
                            if (KEYWORDS.contains(line.substring(i, j))) emit(i, j, TokenKind.KEYWORD)
                            i = j
                        }
                        else -> i += 1
                    }
                }
            }
        }
        return state
    }

    /** A `<` opens a tag only after an operator, an opening bracket or `return`, where it can't mean less-than. */
    private fun isTagContext(line: String, i: Int): Boolean {
        // Only spaces are skipped going back; in "x < y" the 'x' makes it less-than, while in "a =
        // <div" the '=' makes it a tag.
        var j = i - 1
        while (j >= 0 && line[j] == ' ') j--
        if (j < 0) return true
        return line[j] in "(=,:?&|{}[>;" || line.substring(0, j + 1).endsWith("return")
    }

    private companion object {
        val TAG = Regex("""<(/?)([A-Za-z][\w.:-]*)?""")

        val KEYWORDS = setOf(
            "import", "export", "from", "default", "as", "function", "return", "const", "let", "var", "if", "else",
            "for", "while", "do", "switch", "case", "break", "continue", "class", "extends", "new", "async", "await",
            "try", "catch", "finally", "throw", "typeof", "instanceof", "in", "of", "null", "undefined", "true",
            "false", "this", "interface", "type", "enum", "void", "yield",
        )
    }
}
