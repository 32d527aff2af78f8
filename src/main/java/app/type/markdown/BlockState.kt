package app.type.markdown

/**
 * Lexical state at the *start* of a line, for the two constructs whose scope is a
 * whole group of lines: fenced code blocks and frontmatter.
 */
internal sealed interface BlockState {
    /** Ordinary markdown content. */
    data object Normal : BlockState

    /** Inside a fenced code block opened by [length] repetitions of [char]. */
    data class Fence(val char: Char, val length: Int) : BlockState

    /** Inside frontmatter opened by [delimiter] ("---" or "+++"). */
    data class Frontmatter(val delimiter: String) : BlockState
}
