package app.type.markdown

/** Windowing and navigation helpers for large Markdown documents. */
object DocumentWindow {
    /** Docs larger than this are windowed. */
    const val THRESHOLD = 120_000

    /** Target window length in chars. */
    const val WINDOW = 60_000

    /**
     * No rule here reads this value, so it does not affect windowing.
     */
    const val STEP = 20_000

    /**
     * Window `[start, end)` around `around` (offset into the FULL text): about
     * [size] chars, puts `around` roughly a third in, boundaries at line starts
     * and the start placed outside an open fenced block or front matter.
     */
    fun around(text: CharSequence, around: Int, size: Int = WINDOW): IntRange {
        if (text.length <= size) return 0 until text.length
        // Aims to put `around` a third of the way in. Example: 200,000 chars, around 100,000, size
        // 60,000 gives target 80,000. The clamp keeps a full window inside the text.
        val target = (around - size / 3).coerceIn(0, text.length - size)
        // Moving the start back to a safe line can make the window longer than size.
        val start = safeStart(text, target)
        // The end is snapped forward to a whole line, so the last line is never cut.
        val end = lineStartAtOrAfter(text, (start + size).coerceAtMost(text.length))
        return start until end
    }

    /** Nearest line start at or before `near` (offset into `text`) that sits outside any fenced code block or front matter. */
    fun safeStart(text: CharSequence, near: Int): Int {
        val limit = near.coerceIn(0, text.length)
        var chosen = 0
        var fence: String? = null
        var inFront = false
        var pos = 0
        // Front matter is only recognized when the text begins with "---\n" or "+++\n".
        var first = true // the opening front matter line can't close it
        if (startsWith(text, 0, "---\n") || startsWith(text, 0, "+++\n")) inFront = true
        // The `<=` keeps a line that starts exactly at `limit` as a candidate.
        while (pos <= limit) {
            val outside = fence == null && !inFront
            // A line is recorded using the state before it is read, so a fence-opening line is
            // itself a valid start.
            if (outside) chosen = pos
            var nl = indexOf(text, '\n', pos)
            if (nl < 0) nl = text.length
            var i = pos
            while (i < nl && (text[i] == ' ' || text[i] == '\t')) i++
            when {
                // The closing line must be exactly "---" or "+++". Any indent or trailing
                // character keeps front matter open.
                inFront -> if (!first && nl - pos == 3 &&
                    (startsWith(text, pos, "---") || startsWith(text, pos, "+++"))
                ) inFront = false
                // Only the opener's own kind closes a fence. Leading spaces and tabs are skipped,
                // and anything may follow the marker.
                fence != null -> if (startsWith(text, i, fence!!)) fence = null
                startsWith(text, i, "```") -> fence = "```"
                startsWith(text, i, "~~~") -> fence = "~~~"
            }
            first = false
            // A last line with no newline ends the scan.
            if (nl >= text.length) break
            pos = nl + 1
        }
        return chosen
    }

    /** Start of the line containing/after `near` (if `near` is mid-line, the following line start). */
    fun lineStartAtOrAfter(text: CharSequence, near: Int): Int {
        val n = near.coerceIn(0, text.length)
        if (n == 0 || n == text.length || text[n - 1] == '\n') return n
        val nl = indexOf(text, '\n', n)
        return if (nl < 0) text.length else nl + 1
    }

    /** Start of the line containing `near`. */
    fun lineStartAtOrBefore(text: CharSequence, near: Int): Int {
        var i = near.coerceIn(0, text.length)
        while (i > 0 && text[i - 1] != '\n') i--
        return i
    }

    /** `(text, docOffset)` ATX headings outside fenced code / front matter. */
    fun headings(text: CharSequence, atDocumentStart: Boolean = true): List<Pair<String, Int>> {
        val result = ArrayList<Pair<String, Int>>()
        val end = text.length
        var pos = 0
        var fence: String? = null
        var inFront = false
        // When the flag is false, a leading "---" is read as ordinary text.
        if (atDocumentStart && (startsWith(text, 0, "---\n") || startsWith(text, 0, "+++\n"))) inFront = true
        var first = true
        while (pos < end) {
            var nl = indexOf(text, '\n', pos)
            if (nl < 0 || nl > end) nl = end
            var i = pos
            while (i < nl && (text[i] == ' ' || text[i] == '\t')) i++
            when {
                inFront -> if (!first && nl - pos == 3 &&
                    (startsWith(text, pos, "---") || startsWith(text, pos, "+++"))
                ) inFront = false
                fence != null -> if (startsWith(text, i, fence!!)) fence = null
                startsWith(text, i, "```") -> fence = "```"
                startsWith(text, i, "~~~") -> fence = "~~~"
                // Headings must start at column 0, so indented "#" lines are skipped.
                text[pos] == '#' -> {
                    val h = heading(text, pos, nl)
                    if (h != null) result.add(h to pos)
                }
            }
            first = false
            pos = nl + 1
        }
        return result
    }

    private val CLOSING_HASHES = Regex("""(^|\s)#+$""")

    private fun heading(text: CharSequence, start: Int, end: Int): String? {
        var i = start
        while (i < end && text[i] == '#') i++
        if (i - start > 6 || i >= end || (text[i] != ' ' && text[i] != '\t')) return null
        // Closing hashes after a space are stripped: "## Title ##" gives "Title", "## C#" keeps
        // "C#". A title left empty yields no heading.
        val title = text.subSequence(i, end).toString().trim().replace(CLOSING_HASHES, "").trim()
        return title.ifEmpty { null }
    }

    private fun startsWith(text: CharSequence, at: Int, prefix: String): Boolean {
        if (at < 0 || at + prefix.length > text.length) return false
        for (k in prefix.indices) if (text[at + k] != prefix[k]) return false
        return true
    }

    private fun indexOf(text: CharSequence, ch: Char, from: Int): Int =
        if (text is String) text.indexOf(ch, from) else {
            var i = from
            while (i < text.length) {
                if (text[i] == ch) return i
                i++
            }
            -1
        }
}
