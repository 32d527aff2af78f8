package app.type.markdown

import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * Token emission + occupancy for the inline pass. Regex indices are
 * absolute within [line] (searches never start before [from]); [emit]
 * shifts them by the line's offset. Columns can be marked opaque or as
 * markers so later matches can check whether they are still free.
 */
class InlineContext(
    val line: String,
    private val lineOffset: Int,
    val from: Int,
    val to: Int,
    private val sink: MutableList<Token>,
) {
    /**
     * Only the rule's range `[from, to)`, while all indices stay relative to the whole line.
     */
    val segment: String get() = line.substring(from, to)

    /** True if no column in `[start, end)` is opaque or a marker. */
    fun isFree(start: Int, end: Int): Boolean {
        // Indices must lie within the line, because both arrays hold one slot per line column.
        for (i in start until end) if (opaque[i] || markers[i]) return false
        return true
    }

    /** True if any column in `[start, end)` is marked opaque. */
    fun isOpaque(start: Int, end: Int): Boolean {
        for (i in start until end) if (opaque[i]) return true
        return false
    }

    /** Marks `[start, end)` as opaque. */
    fun markOpaque(start: Int, end: Int) {
        for (i in start until end) opaque[i] = true
    }

    /** Marks `[start, end)` as a marker span. */
    fun markMarker(start: Int, end: Int) {
        for (i in start until end) markers[i] = true
    }

    /**
     * Indexed by line column, not by segment offset.
     */
    private val opaque = BooleanArray(line.length)
    private val markers = BooleanArray(line.length)

    fun emit(start: Int, end: Int, kind: TokenKind) {
        // Empty or inverted ranges are dropped.
        if (end > start) sink.add(Token(lineOffset + start, lineOffset + end, kind))
    }

    /**
     * Drives [regex] matches from [from] up to [to]; match ranges are
     * indices in [line]. [onMatch] returns true when the match was accepted;
     * an accepted zero-length match still advances the cursor by one.
     */
    fun forEachMatch(regex: Regex, onMatch: (MatchResult) -> Boolean) {
        // Match against the prefix up to [to] so lookbehind sees what
        // precedes [from] while ranges stay line-relative.
        val region = line.substring(0, to)
        var pos = from
        while (pos < to) {
            // The region ends at `to`, so matches never run past it and lookahead sees end of
            // input there.
            val m = regex.find(region, pos) ?: break
            // An accepted match resumes after its end: [4,7] accepted gives pos 8. A zero-length
            // match moves one step, so the loop cannot stall. A rejected match retries at 5, so
            // later overlapping matches are still tried.
            pos = if (onMatch(m)) maxOf(m.range.last + 1, m.range.first + 1)
            else m.range.first + 1
        }
    }
}
