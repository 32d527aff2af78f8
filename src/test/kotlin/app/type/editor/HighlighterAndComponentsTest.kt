/*
 * Checks that MdxHighlighter gives exact token ranges for block syntax, and that JsxComponents
 * reads a component from a file's exports and inserts it along with its import line. tokens()
 * highlights the whole text, and has() asserts that a token with exactly that start, end and kind
 * exists, listing every token if it doesn't. The insertion test applies the returned edit by
 * splicing its text between start and end.
 */
package app.type.editor

import app.type.markdown.ComponentInfo
import app.type.markdown.JsxComponents
import app.type.markdown.MdxHighlighter
import app.type.markdown.Token
import app.type.markdown.TokenKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The prose highlighter's block rules, and a component inserted with its import. */
class HighlighterAndComponentsTest {
    /**
     * Highlights the full range, 0 to the text's length, and keeps only the tokens.
     */
    private fun tokens(text: String) = MdxHighlighter().highlight(text, 0, text.length).tokens
    private fun List<Token>.has(start: Int, end: Int, kind: TokenKind) =
        assertTrue("$kind $start..$end in $this", any { it.start == start && it.end == end && it.kind == kind })

    @Test fun headingsListsTasksFencesStringsAndBreaks() {
        // In "## Plan ##" the opening marks (0..2) and the closing marks (8..10) are syntax, while
        // the heading covers the whole line, 0..10.
        tokens("## Plan ##").apply {
            has(0, 2, TokenKind.SYNTAX)
            has(0, 10, TokenKind.HEADING_2)
            has(8, 10, TokenKind.SYNTAX)
        }
        tokens("- [x] done").apply {
            has(0, 1, TokenKind.LIST_MARKER)
            // The dash is 0..1 and the "[x]" box at 2..5 also counts as a list marker; "done" at
            // 6..10 is styled as a finished task.
            has(2, 5, TokenKind.LIST_MARKER)
            has(6, 10, TokenKind.TASK_DONE)
        }
        // Without a space after '#', the line is not a heading.
        assertTrue(tokens("#hashtag").none { it.kind == TokenKind.HEADING_1 })
        tokens("```js\nlet a\n```").apply {
            has(0, 3, TokenKind.SYNTAX)
            // "js" at 3..5 is the info string, "let a" at 6..11 the code body, and the closing
            // fence is 12..15.
            has(3, 5, TokenKind.CODE_INFO)
            has(6, 11, TokenKind.CODE_BLOCK)
            has(12, 15, TokenKind.SYNTAX)
        }
        tokens("import A from './A.jsx'").apply {
            has(0, 23, TokenKind.ESM)
            // The quoted path "'./A.jsx'" at 14..23 is a string token inside the ESM line.
            has(14, 23, TokenKind.JSX_STRING)
        }
        tokens("text\n* * *\n| a |\n| :-- |").apply {
            // "* * *" at 5..10 is a break; the table's delimiter row "| :-- |" at 17..24 is marked
            // as syntax.
            has(5, 10, TokenKind.THEMATIC_BREAK)
            has(17, 24, TokenKind.SYNTAX)
        }
    }

    @Test fun aComponentIsInsertedWithItsImportAfterTheImportBlock() {
        // One default export in Chart.jsx, read in the folder "Site" with shared = false, gives
        // exactly one component.
        val chart = JsxComponents.exports("Chart.jsx", "export default function Chart({ children }) {}", "Site", shared = false).single()
        assertEquals(ComponentInfo("Chart", "Site/Chart.jsx", true, "import Chart from './Chart.jsx'"), chart)
        val text = "import A from './A.jsx'\n\nSee "
        // The text is 29 characters long, so 25..28 selects "See". The edit adds the import after
        // the existing one and wraps the selection in the element.
        val edit = JsxComponents.insert(text, text.length - 4, text.length - 1, chart)
        val out = text.substring(0, edit.start) + edit.text + text.substring(edit.end)
        assertEquals("import A from './A.jsx'\nimport Chart from './Chart.jsx'\n\n<Chart>See</Chart> ", out)
        // With the caret at the file start, before the import point, the snippet goes there.
        val first = JsxComponents.insert(text, 0, 0, chart)
        assertEquals("<Chart></Chart>import A from './A.jsx'\nimport Chart from './Chart.jsx'\n\nSee ",
            text.substring(0, first.start) + first.text + text.substring(first.end))
        // 7 is the length of "<Chart>", so the caret lands between the opening and closing tags.
        assertEquals(7, first.selectionStart)
    }
}
