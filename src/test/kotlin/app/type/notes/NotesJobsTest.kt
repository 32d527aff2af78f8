/*
 * Drives MainActivity under Robolectric through the note list, folder and file jobs, and checks
 * each result both on screen and in the NotesRepository. Before each test, TreeProvider is
 * registered and the seeded list has to appear. Helpers run suspending repository calls by
 * blocking, tap the last matching node (an open sheet's item) or long-press the first (the list
 * row), and wait for dialogs or the menu page to close. Import and export go through TreeProvider
 * URIs over files in a temporary directory, and AppDriver answers the app's document pickers. held
 * pauses the main clock so toasts stay up long enough to be read.
 */
package app.type.notes

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.type.AppDriver
import app.type.MainActivity
import app.type.container
import app.type.files.MdxFiles
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The list, folder and file jobs, driven through the running app. */
@RunWith(RobolectricTestRunner::class)
class NotesJobsTest {
    // Screens call Room from their coroutines: a standard test dispatcher brings each resumption
    // back to the test's main thread instead of running composition on Room's thread.
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * Used below to answer the app's pickers with a result Intent; in the export test, the Intent
     * it returns carries the suggested file name in EXTRA_TITLE.
     */
    private val app = AppDriver(compose)
    /**
     * A getter, so each use reads the container of the current activity.
     */
    private val repo get() = compose.activity.container.notes
    /**
     * TreeProvider uses absolute paths as document ids, so files placed here can be handed to the
     * app directly as documents.
     */
    private val tmp: File = Files.createTempDirectory("tree").toFile()

    @Before fun seeded() {
        // Registers the authority before any picker result names it.
        TreeProvider.register()
        // A longer wait, for the seeded notes on first launch.
        waitFor("Introduction", 30_000)
    }

    @Test fun newNoteShowsInTheListAndSearchFindsTextInNotesAndFolders() {
        tap("Note")
        compose.waitUntil(5_000) { editText() != null }
        // Sets the text directly on the EditText rather than typing it.
        compose.runOnUiThread { editText()!!.setText("Groceries\nbuy zucchini") }
        back()
        waitFor("Groceries")
        val work = io { repo.createFolder("Work") }
        io { repo.createFile(work, "plan.mdx", "zucchini soup") }
        // onNode expects exactly one node with a set-text action, which is the search field here.
        compose.onNode(hasSetTextAction()).performTextInput("zucchini")
        waitFor("Work / plan.mdx")
        // "zucchini" is found once in the typed note and once in Work/plan.mdx, giving 2 matches
        // across 2 notes.
        compose.onNodeWithText("2 matches · 2 notes").assertExists()
    }

    @Test fun editTitleOpensInCopyTextAndDuplicate() {
        val id = io { repo.create("Alpha\nfirst line") }
        more("Alpha"); tap("Edit title"); typeInDialog("Renamed"); confirm("Save")
        waitFor("Renamed")
        // Picks the selectable "Preview" option rather than any other text that says Preview.
        more("Renamed"); compose.onNode(hasText("Preview") and isSelectable()).performClick()
        // Polls the repository until the changed setting has been saved.
        compose.waitUntil(5_000) { io { repo.get(id)!!.opensInPreview } }
        tap("Copy text")
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Alpha\nfirst line", clip.getItemAt(0).text)
        more("Renamed"); tap("Duplicate")
        waitFor("Renamed copy")
        // Opens in Preview: tapping the note shows the preview page.
        tap("Renamed")
        // A WebView in the view tree shows that the preview page opened.
        compose.waitUntil(10_000) { compose.activity.window.decorView.first(WebView::class.java) != null }
    }

    @Test fun moveToAFolderAndBackThenDeleteWithUndo() {
        val work = io { repo.createFolder("Work") }
        val id = io { repo.create("Alpha\nbody") }
        // The sheet's "Work" is the last node with that text, so tap picks it over the list row.
        more("Alpha"); tap("Move to folder"); tap("Work")
        compose.waitUntil(5_000) { io { repo.get(id)!!.folderId } == work }
        tap("Work")
        // Inside the folder, the note's row shows its file name, "Alpha.mdx".
        more("Alpha.mdx"); tap("Move to folder"); tap("Notes (no folder)")
        compose.waitUntil(5_000) { io { repo.get(id)!!.folderId } == null }
        tap("‹ Notes")
        // Read before Delete; after Undo, the restored note is looked for by this uid, not by its
        // numeric id.
        val uid = io { repo.get(id)!!.uid }
        more("Alpha"); tap("Delete")
        // While the clock is held, the Undo message stays up, and the row must already be gone
        // before Undo is tapped.
        held { waitFor("Undo"); assertEquals(null, io { repo.get(id) }); tap("Undo") }
        compose.waitUntil(5_000) { io { repo.all() }.any { it.uid == uid } }
        waitFor("Alpha")
    }

    @Test fun newFolderRenameRefusesATakenNameAndDeleteHasUndo() {
        io { repo.createFolder("Other") }
        val id = io { repo.create("Alpha\nbody") }
        // A move sheet closed without a choice: the next new folder takes no note with it.
        more("Alpha"); tap("Move to folder"); back()
        tap("Folder"); typeInDialog("Work"); confirm("Create")
        // A new folder opens at once.
        waitFor("‹ Notes"); tap("‹ Notes")
        // The note still has no folder after the new folder was created.
        assertEquals(null, io { repo.get(id)!!.folderId })
        // Plain tap, not confirm: the dialog stays open when the name is refused.
        more("Work"); tap("Rename"); typeInDialog("Other"); tap("Save")
        waitFor("A folder with that name already exists.")
        // typeInDialog replaces the refused name in the field that is still open.
        typeInDialog("Projects"); confirm("Save")
        waitFor("Projects")
        more("Projects"); tap("Delete folder")
        held { waitFor("Undo"); assertTrue(io { repo.allFolders() }.none { it.name == "Projects" }); tap("Undo") }
        compose.waitUntil(5_000) { io { repo.allFolders() }.any { it.name == "Projects" } }
    }

    @Test fun inAFolderNewMdxFileJsxComponentRenameAndImportFiles() {
        val site = io { repo.createFolder("Site") }
        io { repo.createFile(site, "taken.mdx", "text") }
        tap("Site")
        // Accepting the default name creates index.mdx.
        tap("New"); tap("MDX file"); confirm("Create")
        compose.waitUntil(5_000) { "index.mdx" in names(site) }
        // The new file opens in the editor: wait for the menu page to go, then go back.
        offMenu(); back()
        tap("New"); tap("JSX component"); typeInDialog("Card"); confirm("Create")
        compose.waitUntil(5_000) { "Card.jsx" in names(site) }
        assertTrue(io { repo.folderFiles(site) }.single { it.fileName == "Card.jsx" }.content.contains("Card"))
        offMenu(); back()
        // "Taken.mdx" differs from the existing "taken.mdx" only in case, and the rename is
        // refused.
        more("Card.jsx"); tap("Rename"); typeInDialog("Taken.mdx"); tap("Save")
        waitFor("Another file in this folder has that name.")
        typeInDialog("Box"); confirm("Save")
        // Renaming to "Box" keeps the .jsx extension.
        compose.waitUntil(5_000) { "Box.jsx" in names(site) }
        val files = listOf("a.md" to "# A", "b.jsx" to "export const B = 1", "c.png" to "png")
            .map { (n, t) -> File(tmp, n).apply { writeText(t) } }
        tap("New"); tap("Import files")
        // Three documents in one ClipData: the first starts it and the rest are added as items.
        app.answerPicker(Intent().apply {
            clipData = ClipData.newRawUri(null, TreeProvider.document(files[0]))
            files.drop(1).forEach { clipData!!.addItem(ClipData.Item(TreeProvider.document(it))) }
        })
        // a.md and b.jsx are imported and c.png is skipped.
        held { waitFor("2 imported · 1 skipped") }
        assertTrue(names(site).containsAll(listOf("Box.jsx", "a.md", "b.jsx")) && "c.png" !in names(site))
    }

    @Test fun exportNoteFolderAndEverythingThenImportAFolder() {
        io { repo.create("Alpha\nbody") }
        val site = io { repo.createFolder("Site") }
        io { repo.createFile(site, "index.mdx", "# Site") }
        more("Alpha"); tap("Export")
        val out = File(tmp, "out.mdx")
        // The suggested export name is the note's title with .mdx added.
        assertEquals("Alpha.mdx", app.answerPicker(Intent().setData(TreeProvider.document(out))).getStringExtra(Intent.EXTRA_TITLE))
        held { waitFor("Exported") }
        assertEquals("Alpha\nbody", out.readText())
        more("Site"); tap("Export folder")
        // Exporting to a tree URI creates the folder "Site" inside it.
        app.answerPicker(Intent().setData(TreeProvider.tree(File(tmp, "one").apply { mkdirs() })))
        held { waitFor("Folder exported · 1 files") }
        assertEquals("# Site", File(tmp, "one/Site/index.mdx").readText())
        // Export everything and import a folder (Settings' own jobs) on the same MdxFiles.
        val all = File(tmp, "all").apply { mkdirs() }
        // exportAll returns a count; the note and the folder's file make at least 2.
        assertTrue(io { compose.activity.container.files.exportAll(TreeProvider.tree(all)) } >= 2)
        assertEquals("Alpha\nbody", File(all, "Alpha.mdx").readText())
        assertEquals("# Site", File(all, "Site/index.mdx").readText())
        val src = File(tmp, "Drafts").apply { mkdirs() }
        listOf("x.md", "y.jsx", "z.bin").forEach { File(src, it).writeText("text of $it") }
        // importFolder returns the new folder's id and the counts; here x.md and y.jsx are
        // imported and z.bin is skipped.
        val (drafts, result) = io { compose.activity.container.files.importFolder(TreeProvider.tree(src)) }
        assertEquals(MdxFiles.ImportResult(2, 1), result)
        assertEquals("Drafts", io { repo.folder(drafts) }!!.name)
        assertEquals(setOf("x.md", "y.jsx"), names(drafts))
    }

    /**
     * Blocks the calling thread until the suspending block finishes.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking { block() }
    private fun names(folder: Long) = io { repo.folderFiles(folder) }.map { it.fileName }.toSet()

    // The last match: an open sheet's item comes after the list row of the same name.
    private fun tap(text: String) {
        waitFor(text)
        // Uses the last node with this text, after waiting for at least one to exist.
        compose.onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Taps a dialog's button and waits until the dialog has closed. */
    private fun confirm(label: String) {
        tap(label)
        // The dialog counts as closed once no dialog nodes are left.
        compose.waitUntil(5_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }

    private fun waitFor(text: String, ms: Long = 10_000) {
        compose.waitUntil(ms) {
            // When held has turned auto-advance off, each poll steps the clock by one frame, so
            // composition still moves on while the toast's delay barely passes.
            if (!compose.mainClock.autoAdvance) compose.mainClock.advanceTimeByFrame()
            compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Long-press a row: its sheet of actions. */
    private fun more(text: String) {
        waitFor(text)
        // Uses the first node with this text, the list row, and long-presses it.
        compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
    }

    /** Toasts hide after a delay that the test clock would skip while idling: hold it meanwhile. */
    private fun <T> held(block: () -> T): T {
        compose.mainClock.autoAdvance = false
        // finally turns auto-advance back on even if the block throws.
        try { return block() } finally { compose.mainClock.autoAdvance = true }
    }

    /** Waits until the pager has left the menu page (a file just created opens in the editor). */
    private fun offMenu() = compose.waitUntil(5_000) { compose.onAllNodesWithText("‹ Notes").fetchSemanticsNodes().isEmpty() }

    private fun typeInDialog(text: String) =
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)

    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Waits for idle so the screen has reacted before the next step.
        compose.waitForIdle()
    }

    private fun editText(): EditText? = compose.activity.window.decorView.first(EditText::class.java)

    /**
     * Depth-first: returns this view if it is an instance of the type, otherwise the first match
     * among its children in index order.
     */
    private fun <T> View.first(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(type) } }
}
