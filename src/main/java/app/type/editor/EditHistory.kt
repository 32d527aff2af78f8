package app.type.editor

import android.os.SystemClock
import android.text.Editable

/**
 * Undo/redo over a text buffer.
 *
 * Each entry stores only the changed region as two strings `oldText`/`newText`
 * covering the range `[start, start+newText.length)`. TextWatcher provides
 * these regions, so memory per step is proportional to the edited region,
 * not the whole file.
 *
 * [isApplying] is true while undo/redo mutates the text, so the
 * mutation is not recorded as a fresh edit.
 */
class EditHistory(private val limit: Int = 500) {

    var isApplying = false
        private set

    /**
     * Mutable so coalescing can extend the newest entry in place instead of pushing a new one.
     */
    private class Entry(var start: Int, var oldText: String, var newText: String, var time: Long, val joined: Boolean = false)

    private val undoStack = ArrayDeque<Entry>()
    private val redoStack = ArrayDeque<Entry>()

    // Text read by beforeChange, awaiting afterChange
    private var pendingOld: String? = null
    // After a newline, undo/redo or shift, the next edit starts a new entry
    private var sealed = true

    val canUndo get() = undoStack.isNotEmpty()
    val canRedo get() = redoStack.isNotEmpty()

    fun clear() {
        undoStack.clear(); redoStack.clear()
        sealed = true
    }

    /**
     * Moves every entry of [stack] by [delta], then drops the oldest entries up to
     * and including the newest one whose span no longer fits in a text of [length].
     */
    private fun shiftFix(delta: Int, length: Int, stack: ArrayDeque<Entry>, span: (Entry) -> Int) {
        // Shifting comes first so that the fit check below tests the moved offsets.
        for (e in stack) e.start += delta
        // Drop entries whose offset escaped the valid range (oldest first; the stack is time-ordered).
        var i = stack.size
        // Walks from newest to oldest. i ends as the count from the oldest entry through the
        // newest out-of-range one, or 0 when every entry fits.
        for (e in stack.asReversed()) {
            if (e.start < 0 || e.start + span(e) > length) break
            i--
        }
        repeat(i) { stack.removeFirst() }
    }

    /** Keep before-offsets on both stacks valid after the text grows or shrinks. */
    fun shift(delta: Int, length: Int) {
        // An undo entry's newText is what sits in the text now, while for a redo entry it is
        // oldText, so each stack checks a different span.
        shiftFix(delta, length, undoStack) { it.newText.length }
        shiftFix(delta, length, redoStack) { it.oldText.length }
        sealed = true
    }

    /** Forces a boundary before a programmatically driven edit (for example
     *  paste) so it never coalesces with neighbouring typing. */
    fun seal() { sealed = true }

    /** While set, each new entry belongs to the step before it (the continuation after an Enter),
     *  so one undo or redo covers both. */
    var joining = false

    fun beforeChange(s: CharSequence, start: Int, count: Int) {
        if (isApplying) return
        pendingOld = s.subSequence(start, start + count).toString()
    }

    fun afterChange(s: CharSequence, start: Int, before: Int, count: Int) {
        if (isApplying) return
        // An afterChange without a matching beforeChange records nothing.
        val oldFull = pendingOld ?: return
        pendingOld = null
        val newFull = s.subSequence(start, start + count).toString()
        // Returning here also leaves the redo stack intact.
        if (oldFull == newFull) return // no-op

        // A new user edit destroys the redo timeline.
        redoStack.clear()
        // Uptime is monotonic, so wall-clock changes cannot stretch or break the coalescing
        // window.
        val now = SystemClock.uptimeMillis()
        val last = undoStack.lastOrNull()

        val canCoalesce = !sealed && last != null &&
            (now - last.time) < COALESCE_MS &&
            // Line breaks never merge with the preceding typing.
            '\n' !in newFull &&
            // If the current edit falls within the span of the recorded entry text,
            // it is adjacent typing/backspacing. Merge it into the same entry.
            run {
                val lastEnd = last.start + last.newText.length
                // The replaced range [start, start+before) must lie inside the newest entry's
                // current text. start == lastEnd counts, so typing at its end appends.
                start >= last.start && start + before <= lastEnd
            }

        if (canCoalesce) {
            // Example: an entry at 10 with newText "abc", then "d" typed at 13 with before 0,
            // gives rel 3 and newText "abcd".
            val rel = start - last.start
            last.newText = last.newText.substring(0, rel) + newFull +
                last.newText.substring(rel + before)
            last.time = now
        } else if (!sealed && last != null && (now - last.time) < COALESCE_MS &&
            newFull.isEmpty() && last.newText.isEmpty() &&
            start + before == last.start) {
            // Consecutive backspaces grow the deleted region to the left,
            // so a single undo restores the whole run.
            last.start = start
            // Example: an entry at 10 with oldText "x", then a backspace deleting "w" at 9, moves
            // start to 9 and oldText to "wx".
            last.oldText = oldFull + last.oldText
            last.time = now
        } else {
            undoStack.addLast(Entry(start, oldFull, newFull, now, joining))
            // The cap drops the oldest step, never the one just added.
            if (undoStack.size > limit) undoStack.removeFirst()
        }
        // A newline ends the streak; the next edit opens a new entry.
        sealed = '\n' in newFull || joining
    }

    fun undo(text: Editable): Int? {
        val e = undoStack.removeLastOrNull() ?: return null
        replace(text, e.start, e.start + e.newText.length, e.oldText)
        redoStack.addLast(e)
        sealed = true
        if (e.joined) return undo(text) ?: (e.start + e.oldText.length)
        return e.start + e.oldText.length // caret after the restored text
    }

    fun redo(text: Editable): Int? {
        val e = redoStack.removeLastOrNull() ?: return null
        replace(text, e.start, e.start + e.oldText.length, e.newText)
        undoStack.addLast(e)
        sealed = true
        if (redoStack.lastOrNull()?.joined == true) return redo(text)
        return e.start + e.newText.length
    }

    private fun replace(text: Editable, start: Int, end: Int, with: String) {
        // Set before the edit so the TextWatcher callbacks it triggers return early. finally
        // clears it even if replace throws.
        isApplying = true
        try {
            // Offsets are clamped to the current text bounds before replacing.
            text.replace(start.coerceIn(0, text.length), end.coerceIn(0, text.length), with)
        } finally {
            isApplying = false
        }
    }

    private companion object {
        /** Edits closer together in time than this fold into the same step. */
        const val COALESCE_MS = 1500L
    }
}
