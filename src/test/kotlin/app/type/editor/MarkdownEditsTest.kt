/*
 * Tests the pure MarkdownEdits functions that the toolbar and Enter key use. Each one takes text
 * and a selection and returns a TextEdit: a start, an end and replacement text. on() splices the
 * edit into the source text. run() marks the selection inside the test string with « and », or a
 * caret with |, strips those markers and passes the plain text with its offsets. For example,
 * "«buy» milk" becomes "buy milk" with the selection 0..3.
 */
package app.type.editor

import app.type.markdown.MarkdownEdits
import app.type.markdown.MarkdownEdits.LineStyle
import app.type.markdown.TextEdit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The formatting commands the toolbar runs, on one line and on several selected lines, and Smart Enter. */
class MarkdownEditsTest {
    /**
     * Replaces the characters from start to end with the edit's text.
     */
    private fun TextEdit.on(t: String) = t.substring(0, start) + text + t.substring(end)

    /** Runs [edit] on [text] with the selection marked by `«` and `»` (or a caret `|`). */
    private fun run(text: String, edit: (String, Int, Int) -> TextEdit): String {
        val caret = text.indexOf('|')
        val plain = text.replace("|", "").replace("«", "").replace("»", "")
        val s = if (caret >= 0) caret else text.indexOf('«')
        // The closing marker's index is one too high, because « comes before it and is removed
        // from the plain text. In "«buy» milk", » is at 4, so the selection ends at 3.
        val e = if (caret >= 0) caret else text.indexOf('»') - 1
        return edit(plain, s, e).on(plain)
    }

    @Test fun inlineActionsWrapTheWordOrSelectionAndUnwrapAgain() {
        // With only a caret inside a word, the whole word "milk" is wrapped.
        assertEquals("buy **milk**", run("buy mi|lk") { t, a, b -> MarkdownEdits.toggleWrap(t, a, b, "**") })
        assertEquals("*buy* milk", run("«buy» milk") { t, a, b -> MarkdownEdits.toggleWrap(t, a, b, "*") })
        assertEquals("~~buy\nmilk~~", run("«buy\nmilk»") { t, a, b -> MarkdownEdits.toggleWrap(t, a, b, "~~") })
        assertEquals("==milk==", run("«milk»") { t, a, b -> MarkdownEdits.toggleWrap(t, a, b, "==") })
        // A selection that is already wrapped in the marker gets unwrapped instead.
        assertEquals("milk", run("`«milk»`") { t, a, b -> MarkdownEdits.toggleWrap(t, a, b, "`") })
        assertEquals("[milk](https://)", run("«milk»", MarkdownEdits::link))
        assertEquals("![milk]()", run("«milk»", MarkdownEdits::image))
        assertEquals("{/* milk */}", run("«milk»", MarkdownEdits::mdxComment))
        // At an empty caret, the component snippet is inserted as-is.
        assertEquals("<Component />", run("|", MarkdownEdits::jsxComponent))
    }

    @Test fun lineActionsChangeEveryTouchedLine() {
        // Adapts toggleLineStyle to the (text, start, end) shape that run takes.
        val style = { s: LineStyle -> { t: String, a: Int, b: Int -> MarkdownEdits.toggleLineStyle(t, a, b, s) } }
        assertEquals("- milk", run("mi|lk", style(LineStyle.BULLET)))
        assertEquals("- milk\n- eggs", run("«milk\neggs»", style(LineStyle.BULLET)))
        // When every selected line already has the style, it is taken off.
        assertEquals("milk\neggs", run("«- milk\n- eggs»", style(LineStyle.BULLET)))
        // NUMBERED replaces the existing bullet and numbers the lines in order, 1 and 2.
        assertEquals("1. milk\n2. eggs", run("«milk\n- eggs»", style(LineStyle.NUMBERED)))
        assertEquals("- [ ] milk\n- [ ] eggs", run("«milk\n- eggs»", style(LineStyle.TASK)))
        assertEquals("> milk\n> eggs", run("«milk\neggs»", style(LineStyle.QUOTE)))
        assertEquals("milk\neggs", run("«> milk\n> eggs»", style(LineStyle.QUOTE)))
        // Each line's box flips on its own: the unchecked one becomes checked and the checked one
        // unchecked.
        assertEquals("- [x] milk\n- [ ] eggs", run("«- [ ] milk\n- [x] eggs»", MarkdownEdits::toggleTaskDone))
        assertEquals("    milk\n    eggs", run("«milk\neggs»", MarkdownEdits::indent))
        // Outdent removes up to four spaces: the line with six keeps two.
        assertEquals("milk\n  eggs", run("«    milk\n      eggs»", MarkdownEdits::outdent))
        assertEquals("# Plan", run("Pl|an", MarkdownEdits::cycleHeading))
        // Each line moves one level independently: ## becomes ### and # becomes ##.
        assertEquals("### Plan\n## Next", run("«## Plan\n# Next»", MarkdownEdits::cycleHeading))
        // Level six wraps around to plain text.
        assertEquals("Plan", run("###### Pl|an", MarkdownEdits::cycleHeading))
    }

    @Test fun blocksSitOnTheirOwnLines() {
        // The fences go on lines of their own around the selected line.
        assertEquals("Intro\n```\nx = 1\n```", run("Intro\n«x = 1»", MarkdownEdits::codeBlock))
        // The rule starts on a new line after "Intro" and ends with a newline.
        assertEquals("Intro\n---\n", run("Intro|", MarkdownEdits::horizontalRule))
        assertEquals(
            "Intro\n| Column | Column |\n| ------ | ------ |\n|        |        |",
            run("Intro|", MarkdownEdits::table),
        )
    }

    @Test fun enterContinuesListsAndQuotesAndEndsAnEmptyItem() {
        // The caret sits at the end, right after the typed newline; continueBlock returns null
        // when there is nothing to continue.
        fun enter(text: String) = MarkdownEdits.continueBlock(text, text.length)?.on(text)
        assertEquals("- milk\n- ", enter("- milk\n"))
        // The number goes from 9 to 10 and the leading indent is kept.
        assertEquals("  9. nine\n  10. ", enter("  9. nine\n"))
        // A new task item always starts unchecked.
        assertEquals("- [x] done\n- [ ] ", enter("- [x] done\n"))
        assertEquals("> quote\n> ", enter("> quote\n"))
        // Enter on an empty "- " item removes the marker instead of adding another.
        assertEquals("- milk\n", enter("- milk\n- \n"))
        assertNull(enter("plain\n"))
        // After an opening brace, the next line is indented two spaces deeper than the current
        // one.
        assertEquals("  if (x) {\n    ", MarkdownEdits.continueCode("  if (x) {\n", 11)?.on("  if (x) {\n"))
    }
}
