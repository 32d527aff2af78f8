/*
 * Highlights MDX text into tokens, rebuilding block state (fenced code, frontmatter) from the
 * document start on each call so every line is styled in its real context. highlight carries the
 * state forward line by line through Blocks.next and sends lines that overlap the requested range
 * to highlightLine. highlightLine handles block-level forms itself and passes the rest of the line
 * to the inline rules. structureSignature runs the same state walk more cheaply to produce a hash
 * of the block structure.
 */
package app.type.markdown

/**
 * Incremental MDX highlighter.
 *
 * Block structure (fenced code, frontmatter) is tracked as a line-start [BlockState]
 * so parsing can resume cleanly at any line boundary. The pipeline itself is a
 * plain ordering of [InlineRule]s; see [InlineRules.default].
 */
class MdxHighlighter(
    private val inlineRules: List<InlineRule> = InlineRules.default,
) : SyntaxHighlighter {

    override fun highlight(text: CharSequence, from: Int, to: Int): HighlightResult {
        val tokens = ArrayList<Token>()
        var state: BlockState = BlockState.Normal

        // Walk from document start to rebuild block state; only lines reaching
        // `from` are highlighted.
        var lineIndex = 0
        var lineStart = 0
        var firstEntered = -1
        var lastEntered = 0

        val len = text.length
        // Clamping keeps lo <= hi <= len, so an out-of-range or reversed request still gives a
        // valid span.
        val lo = from.coerceIn(0, len)
        val hi = to.coerceIn(lo, len)

        // The `<=` lets a trailing newline produce a final empty line at len. The length check
        // below stops the loop there.
        while (lineStart <= len) {
            var lineEnd = lineStart
            while (lineEnd < len && text[lineEnd] != '\n') lineEnd++
            val line = text.subSequence(lineStart, lineEnd).toString()

            if (lineEnd >= lo) {
                if (firstEntered < 0) firstEntered = lineStart
                // state is the value from before this line, so an opening fence line is styled as
                // normal text and its closing line as part of the fence.
                highlightLine(line, lineStart, lineIndex, state, tokens)
                lastEntered = lineEnd
            }

            state = Blocks.next(state, line, lineIndex)

            if (lineEnd >= hi || lineEnd >= len) break
            lineStart = lineEnd + 1
            lineIndex++
        }

        return HighlightResult(
            start = firstEntered.coerceAtLeast(0),
            end = lastEntered,
            tokens = tokens,
        )
    }

    /**
     * A hash of the block structure that only parses lines that could change it.
     * An indented line can become fenced code purely by appearing inside an open
     * item, so indentation is not a reliable exclusion.
     */
    override fun structureSignature(text: CharSequence): Int {
        var hash = 17
        var state: BlockState = BlockState.Normal
        var lineIndex = 0
        var lineStart = 0
        val len = text.length

        while (lineStart <= len) {
            var lineEnd = lineStart
            while (lineEnd < len && text[lineEnd] != '\n') lineEnd++
            val first = if (lineEnd > lineStart) text[lineStart] else ' '

            // Blocks.next is called only for lines that start with a backtick, tilde, dash or
            // space, for empty lines (first defaults to space), and for every line inside a
            // non-normal block. Other lines leave the state unchanged.
            if (first == '`' || first == '~' || first == '-' || first == ' ' ||
                state !is BlockState.Normal
            ) {
                val line = text.subSequence(lineStart, lineEnd).toString()
                val next = Blocks.next(state, line, lineIndex)
                if (next != state) {
                    // Hashing the line together with its new state records each transition. Moving
                    // or editing a fence or frontmatter line therefore changes the signature,
                    // while ordinary text edits do not.
                    hash = 31 * (31 * hash + line.hashCode()) + next.hashCode()
                }
                state = next
            }

            if (lineEnd >= len) break
            lineStart = lineEnd + 1
            lineIndex++
        }
        // Folding in the final state separates texts whose last block is left open.
        return 31 * hash + state.hashCode()
    }

    private fun highlightLine(
        line: String,
        offset: Int,
        lineIndex: Int,
        state: BlockState,
        out: MutableList<Token>,
    ) {
        if (line.isEmpty()) return

        when (state) {
            is BlockState.Frontmatter -> {
                emit(out, offset, 0, line.length, TokenKind.FRONTMATTER)
                return
            }
            is BlockState.Fence -> {
                // A line that closes the fence is reported as syntax rather than code.
                if (Blocks.closesFence(line, state)) {
                    emit(out, offset, 0, line.length, TokenKind.SYNTAX)
                } else {
                    emit(out, offset, 0, line.length, TokenKind.CODE_BLOCK)
                }
                return
            }
            BlockState.Normal -> Unit
        }

        // A delimiter counts as frontmatter only on the first line. Elsewhere it falls through to
        // the checks below.
        if (lineIndex == 0 && Blocks.isFrontmatterDelimiter(line)) {
            emit(out, offset, 0, line.length, TokenKind.FRONTMATTER)
            return
        }

        // Opening fence.
        val fence = Blocks.fenceOpen(line)
        if (fence != null) {
            // Example: "  ```kotlin" with a fence length of 3 has its first backtick at 2, so
            // markerEnd is 5. Span 0..5 is syntax and 5..end is the info string.
            val markerEnd = line.indexOf(fence.char, 0) + fence.length
            emit(out, offset, 0, markerEnd, TokenKind.SYNTAX)
            emit(out, offset, markerEnd, line.length, TokenKind.CODE_INFO)
            return
        }

        // MDX import/export — highlight as a whole; JSX/expressions are inline concerns.
        if (ESM.containsMatchIn(line)) {
            // The whole line becomes one ESM token, and string literals are then added as
            // overlapping tokens.
            emit(out, offset, 0, line.length, TokenKind.ESM)
            // Still highlight strings so `export const label = "Hi"` reads right.
            STRING.findAll(line).forEach { m ->
                emit(out, offset, m.range.first, m.range.last + 1, TokenKind.JSX_STRING)
            }
            return
        }

        // This check runs before list markers, so "- - -" is a break rather than a list item.
        if (THEMATIC_BREAK.matches(line)) {
            emit(out, offset, 0, line.length, TokenKind.THEMATIC_BREAK)
            return
        }

        var pos = 0

        // Blockquote prefix — `> > `.
        QUOTE.find(line)?.let { m ->
            emit(out, offset, 0, m.range.last + 1, TokenKind.SYNTAX)
            emit(out, offset, m.range.last + 1, line.length, TokenKind.BLOCKQUOTE)
            // Later matches run on the text after the quote prefix, and pos maps their indices
            // back to line indices.
            pos = m.range.last + 1
        }

        val rest = line.substring(pos)

        // Heading.
        HEADING.find(rest)?.let { m ->
            val markers = m.groups[1]!!.range
            emit(out, offset, pos, markers.start + pos, TokenKind.SYNTAX)
            emit(out, offset, markers.start + pos, markers.last + pos + 1, TokenKind.SYNTAX)
            // The level is the hash count: "## Title" has markers 0..1 and gives heading(2). The
            // token spans from after any quote prefix to the line end.
            emit(out, offset, pos, line.length, TokenKind.heading(markers.last - markers.first + 1))
            // Closing ATX hashes are syntax too.
            CLOSING_HASHES.find(line)?.let { close ->
                if (close.range.first > markers.last + pos + 1) {
                    // Example: " #" matches at 1, which is not past the opening marker end of 2,
                    // so it is skipped.
                    emit(out, offset, close.range.first, line.length, TokenKind.SYNTAX)
                }
            }
            // Inline text starts after the markers and the whitespace that follows them.
            inline(line, offset, m.range.last + pos + 1, line.length, out)
            return
        }

        // List marker, with optional task checkbox.
        LIST.find(rest)?.let { m ->
            val bullet = m.groups[1]!!.range
            emit(out, offset, bullet.start + pos, bullet.last + pos + 1, TokenKind.LIST_MARKER)
            pos += m.range.last + 1

            // Worked case: "- [x] done" sets pos to 2 after the bullet and marks the box at 2..5.
            // Because it is checked, 6..10 is styled as done.
            TASK.find(line.substring(pos))?.let { task ->
                val box = task.groups[1]!!.range
                emit(out, offset, pos + box.first, pos + box.last + 1, TokenKind.LIST_MARKER)
                val checked = task.groupValues[1][1] != ' '
                pos += task.range.last + 1
                if (checked) emit(out, offset, pos, line.length, TokenKind.TASK_DONE)
            }
        }

        // Table row. The alignment delimiter is pure syntax; body rows get pipe marks.
        if (line.trimStart().startsWith("|")) {
            if (TABLE_DELIMITER.matches(line)) {
                emit(out, offset, 0, line.length, TokenKind.SYNTAX)
                return
            }
            var i = 0
            // A backslash skips the next character, so an escaped pipe is not marked. The row then
            // continues on to inline highlighting.
            while (i < line.length) {
                when (line[i]) {
                    '\\' -> i++
                    '|' -> emit(out, offset, i, i + 1, TokenKind.SYNTAX)
                }
                i++
            }
        }

        inline(line, offset, pos, line.length, out)
    }

    private fun emit(out: MutableList<Token>, offset: Int, s: Int, e: Int, k: TokenKind) {
        // Converts line-relative bounds to document offsets and drops empty or inverted spans.
        if (e > s) out.add(Token(offset + s, offset + e, k))
    }

    private fun inline(line: String, offset: Int, from: Int, to: Int, out: MutableList<Token>) {
        if (from >= to) return
        val ctx = InlineContext(line, offset, from, to, out)
        // The rules run in list order against one shared context.
        for (rule in inlineRules) rule.apply(ctx)
    }

    private companion object {
        /**
         * Requiring whitespace after the keyword keeps a word such as importance from matching.
         */
        val ESM = Regex("^(import|export)\\s")
        val STRING = Regex(""""(?:[^"\\]|\\.)*"|'(?:[^'\\]|\\.)*'|`(?:[^`\\]|\\.)*`""")
        val THEMATIC_BREAK = Regex("""^ {0,3}(?:(?:-[ \t]*){3,}|(?:\*[ \t]*){3,}|(?:_[ \t]*){3,})$""")
        val QUOTE = Regex("^(?: {0,3}>[ ]?)+")
        /**
         * Matches one to six hashes after at most three spaces, followed by whitespace or the end
         * of the line.
         */
        val HEADING = Regex("""^ {0,3}(#{1,6})(?:[ \t]+|$)""")
        val CLOSING_HASHES = Regex("""(?<=[ \t])#+[ \t]*$""")
        val LIST = Regex("""^[ \t]*([-*+]|\d{1,9}[.)])[ \t]+""")
        /**
         * Accepts [ ], [x] or [X]. Index 1 of the group is the mark character that the checked
         * test reads.
         */
        val TASK = Regex("""^(\[[ xX]\])(?:[ \t]+|$)""")
        val TABLE_DELIMITER = Regex("""^[ \t]*\|?(?:[ \t]*:?-+:?[ \t]*\|)*[ \t]*:?-+:?[ \t]*\|?[ \t]*$""")
    }
}
