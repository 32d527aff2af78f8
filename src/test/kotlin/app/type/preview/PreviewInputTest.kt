/*
 * Builds preview input through a real NotesRepository on the application context and checks the
 * JSON that buildPreviewInput produces: the entry file, every file keyed as folder/name, the list
 * of shared components, and the theme, font and margins. A note in a folder brings its folder's
 * files and the components folder. A code file falls back to its folder's index page, and a folder
 * with no page gives no JSON and a non-empty problem. The last test checks which URL
 * PreviewWebView loads.
 */
package app.type.preview

import android.content.Context
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import app.type.data.EditorFont
import app.type.data.NotesRepository
import app.type.editor.HelperSide
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What PreviewScreen hands the preview page, built through the repository. */
@RunWith(RobolectricTestRunner::class)
class PreviewInputTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Each test creates the folders it needs through this repository.
     */
    private val repo = NotesRepository(context)

    @Test fun aNoteInAFolderBringsItsFolderFilesAndTheComponents() = runBlocking {
        val folder = repo.createFolder("Garden")
        val index = repo.createFile(folder, "index.mdx", "# Garden\n\n<Counter />\n")
        repo.createFile(folder, "Chart.jsx", "export const Chart = () => <svg />\n")
        // Counter is created in the folder that ensureComponentsFolder returns, which appears in
        // the input under "components/".
        repo.createFile(repo.ensureComponentsFolder(), "Counter.jsx", "export function Counter() { return <button /> }\n")

        val result = buildPreviewInput(repo, index, true, false, true, null, HelperSide.LEFT)
        val json = result.json!!
        // Files are keyed by their folder's name and file name.
        val files = json.getJSONObject("files")
        assertEquals("# Garden\n\n<Counter />\n", files.getString("Garden/index.mdx"))
        assertTrue(files.has("Garden/Chart.jsx"))
        assertTrue(files.getString("components/Counter.jsx").startsWith("export function Counter"))
        assertEquals("Garden/index.mdx", json.getString("entry"))
        val components = json.getJSONArray("components")
        // The shared component's path is listed under components.
        assertTrue((0 until components.length()).any { components.getString(it) == "components/Counter.jsx" })
        assertTrue(json.getBoolean("dark"))
        // With no font chosen, font is JSON null.
        assertTrue(json.isNull("font"))
        // These arguments give the margins as the pair [44,32].
        assertEquals("[44,32]", json.getJSONArray("margins").toString())
    }

    @Test fun aCodeFileShowsItsFolderIndexWithTheChosenFont() = runBlocking {
        val folder = repo.createFolder("Charts")
        repo.createFile(folder, "INDEX.mdx", "# Charts\n")
        val chart = repo.createFile(folder, "Chart.jsx", "export const Chart = () => <svg />\n")

        // The entry for a code file is its folder's "INDEX.mdx", spelled in upper case, and the
        // title is the folder's name.
        val result = buildPreviewInput(repo, chart, false, false, false, EditorFont.IA_WRITER_QUATTRO, null)
        assertEquals("Charts/INDEX.mdx", result.json!!.getString("entry"))
        assertEquals("Charts", result.title)
        // The chosen font is given as an object whose "regular" entry names its font file.
        assertEquals("ia_writer_quattro_regular.ttf", result.json!!.getJSONObject("font").getString("regular"))

        val empty = repo.createFolder("Only code")
        val lone = repo.createFile(empty, "Lone.jsx", "export const Lone = () => null\n")
        // A folder with only a code file has no page to show: json is null and problem explains
        // why.
        val none = buildPreviewInput(repo, lone, false, false, false, null, null)
        assertNull(none.json)
        assertFalse(none.problem.isNullOrEmpty())
    }

    @Test fun thePreviewLoadsItsPageOnTheHost() {
        // ShadowWebViewFeature (robolectric.properties) stands for the missing WebView provider.
        val view = PreviewWebView(context, allowNetwork = false, background = Color.WHITE)
        // The page loads from the app-assets host under assets/preview, not from a file URL.
        assertEquals("https://appassets.androidplatform.net/assets/preview/index.html", shadowOf(view).lastLoadedUrl)
    }
}
