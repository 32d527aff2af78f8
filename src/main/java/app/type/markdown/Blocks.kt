package app.type.markdown

/** Recognisers for fenced code blocks and frontmatter. */
internal object Blocks {
    /**
     * Up to three leading spaces, then three or more backticks or tildes, then any info string.
     */
    private val FENCE_OPEN = Regex("""^ {0,3}(`{3,}|~{3,})(.*)$""")

    /** The frontmatter delimiter `line` is, or null. */
    fun frontmatterDelimiter(line: String): String? = when (line.trimEnd()) {
        "---" -> "---"
        "+++" -> "+++"
        else -> null
    }

    fun isFrontmatterDelimiter(line: String): Boolean = frontmatterDelimiter(line) != null

    /** The fence `line` opens, or null if it doesn't open one. */
    fun fenceOpen(line: String): BlockState.Fence? {
        val match = FENCE_OPEN.matchEntire(line) ?: return null
        val run = match.groupValues[1]
        // A backtick fence may not contain a backtick in its info string.
        if (run[0] == '`' && match.groupValues[2].contains('`')) return null
        return BlockState.Fence(run[0], run.length)
    }

    /** True when `line` closes `fence`: same character, at least as long, nothing after. */
    fun closesFence(line: String, fence: BlockState.Fence): Boolean {
        var i = 0
        // Up to three leading spaces are skipped, as for the opener. A fourth space leaves the run
        // at zero, so a fence of three or more stays open.
        while (i < line.length && i < 3 && line[i] == ' ') i++
        var run = 0
        while (i < line.length && line[i] == fence.char) {
            i++
            run++
        }
        return run >= fence.length && line.substring(i).isBlank()
    }

    /** The state after consuming `line`, given the state at its start. */
    fun next(state: BlockState, line: String, lineIndex: Int): BlockState = when (state) {
        BlockState.Normal -> when {
            // Frontmatter opens only on the first line. A later "---" falls through to fence
            // detection and stays Normal.
            lineIndex == 0 && isFrontmatterDelimiter(line) ->
                BlockState.Frontmatter(frontmatterDelimiter(line)!!)
            else -> fenceOpen(line) ?: BlockState.Normal
        }

        is BlockState.Fence -> if (closesFence(line, state)) BlockState.Normal else state

        is BlockState.Frontmatter ->
            if (line.trimEnd() == state.delimiter) BlockState.Normal else state
    }
}
