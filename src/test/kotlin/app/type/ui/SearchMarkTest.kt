package app.type.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import app.type.MainActivity
import app.type.container
import app.type.ui.design.TypeColors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notes list's search field, as the app shows it: matches in the rows carry the mark colours. */
@RunWith(RobolectricTestRunner::class)
class SearchMarkTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun searchMarksTheMatchesInTheRows() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Introduction").fetchSemanticsNodes().isNotEmpty() }
        runBlocking { compose.activity.container.notes.create("Zucchini soup\nwith more zucchini") }
        compose.onNode(hasSetTextAction()).performTextInput("zucchini")
        compose.waitUntil(10_000) { marked().isNotEmpty() }
        // The title's match and the detail's match, each marked over exactly the query's length.
        assertEquals(setOf("zucchini"), marked().map { it.lowercase() }.toSet())
        assertEquals(true, "Zucchini" in marked())
    }

    /** Every stretch of shown text drawn with a mark background. */
    private fun marked(): List<String> {
        val marks = setOf(TypeColors.light.mark, TypeColors.dark.mark)
        return compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .flatMap { text -> text.spanStyles.filter { it.item.background in marks }.map { text.text.substring(it.start, it.end) } }
    }
}
