/*
 * Drives the running MainActivity under Robolectric to check the note editor end to end, then
 * checks on its own that EditorViewModel creates a new note only once. The helpers find the
 * MarkdownEditText by a depth-first search of the view tree, read its full text after the UI
 * settles, type by committing text through its input connection, and click toolbar buttons by
 * content description. The first test depends on its order: the seeded list must show before
 * "Note" opens the editor, and the editor's tag must be set before anything is typed. The second
 * test uses its own in-memory Room database and wraps its DAO so the first insert pauses.
 */
package app.type.editor

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import app.type.MainActivity
import app.type.container
import app.type.data.Note
import app.type.data.NoteDao
import app.type.data.NotesRepository
import app.type.data.TypeDatabase
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Writing through the running app: a new note is typed, continued, undone, formatted, saved and listed;
 * the editor's saves create a new note once.
 */
@RunWith(RobolectricTestRunner::class)
class EditorJobTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Depth-first search: returns the view itself if it is a MarkdownEditText, otherwise the first
     * match among its children in index order, and null for any other leaf.
     */
    private fun find(v: View): MarkdownEditText? = v as? MarkdownEditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    private fun editor() = find(compose.activity.window.decorView)
    /**
     * Waits for idle first so pending UI work has landed before the text is read; the !! fails the
     * test if no editor is in the tree.
     */
    private fun text(): String { compose.waitForIdle(); return editor()!!.fullText() }
    /** What a keyboard does: commits text at the caret through the input connection. */
    private fun type(s: String) = compose.runOnUiThread { editor()!!.onCreateInputConnection(EditorInfo())!!.commitText(s, 1) }
    /**
     * onNodeWithContentDescription expects exactly one node with this label.
     */
    private fun tool(label: String) = compose.onNodeWithContentDescription(label).performClick()

    @Test fun aNewNoteIsTypedUndoneFormattedAndSaved() {
        // The seeded "Introduction" note in the list is the sign that the app has finished
        // starting.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Introduction")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Note").performClick()
        // Waits until the editor is in the tree and its tag is set, before anything is typed.
        compose.waitUntil(5_000) { editor()?.tag != null }

        // Four separate commits. The second "\n", typed after "- milk", starts the list
        // continuation, so "- " appears on the new line.
        listOf("Groceries", "\n", "- milk", "\n").forEach(::type)
        assertEquals("Groceries\n- milk\n- ", text())
        // The list continuation shares the Enter's undo step.
        tool("Undo")
        // One Undo removes both the typed "\n" and the inserted "- ".
        assertEquals("Groceries\n- milk", text())
        tool("Redo")
        assertEquals("Groceries\n- milk\n- ", text())

        // The selection popup runs its actions.
        compose.runOnUiThread {
            val v = editor()!!
            // "Groceries\n" is 10 characters and "- " brings the offset to 12, so 12..16 selects
            // "milk".
            v.setSelection(12, 16)
            // The callback does nothing itself; after a floating action mode starts, the test
            // expects the editor's selectionPopup to be set.
            v.startActionMode(object : ActionMode.Callback {
                override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
                override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = true
                override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
                override fun onDestroyActionMode(mode: ActionMode) {}
            }, ActionMode.TYPE_FLOATING)
            // The popup's content is a row of TextViews; the one labelled "B" is clicked.
            val row = v.selectionPopup!!.popup.contentView as ViewGroup
            (0 until row.childCount).map { row.getChildAt(it) as TextView }.first { it.text == "B" }.performClick()
        }
        // "B" wrapped the selected "milk" in ** markers.
        val done = "Groceries\n- **milk**\n- "
        assertEquals(done, text())

        val repo = compose.activity.container.notes
        // Polls the repository's notes flow until a note with exactly this content exists, which
        // shows the text was saved without any explicit save call.
        compose.waitUntil(5_000) { runBlocking { repo.notes.first() }.any { it.content == done } }
        // Going back returns to the list, where the note's first line "Groceries" has to appear.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Groceries")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * A keystroke arrives while the first save is still creating the note; the result must be a
     * single row holding the latest text.
     */
    @Test fun aKeystrokeDuringTheFirstSaveDoesNotCreateTheNoteTwice() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(compose.activity, TypeDatabase::class.java).build().notes()
        val inserted = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        // The first save stays inside create, after its insert, until released.
        val slow = object : NoteDao by db {
            // Delegation passes every DAO call to db except insert, which does the real insert,
            // signals `inserted` and then suspends until `release` completes.
            override suspend fun insert(note: Note) = db.insert(note).also { inserted.complete(Unit); release.await() }
        }
        // The view model works on Dispatchers.IO, so the suspended insert doesn't block this
        // runBlocking thread.
        val vm = EditorViewModel(NotesRepository(slow), CoroutineScope(Dispatchers.IO), null, false, null)
        vm.onTextChanged("a")
        // From here on, the first save's row exists and that save is still inside create.
        inserted.await()
        vm.onTextChanged("ab")
        release.complete(Unit)
        vm.saveNow()
        // Reads db directly rather than through the pausing wrapper: exactly one row with "ab"
        // means the second edit updated the created note instead of inserting another.
        assertEquals(listOf("ab"), db.getAll().map { it.content })
    }
}
