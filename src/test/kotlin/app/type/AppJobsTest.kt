/*
 * Each test starts MainActivity through the compose rule and drives it with AppDriver: it waits
 * for texts, taps rows and presses back. It also reads or changes the note store directly through
 * app.io, which blocks on the container's repository. Screen steps and repository calls
 * interleave, so each wait makes sure the UI has caught up before the next tap.
 */
package app.type

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.type.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start and the navigation between screens, through the running app. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * Runs in the constructor, before the rule below is declared, so the install is in place
     * before any test launches MainActivity.
     */
    init { AndroidKeyStoreStandIn.install() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)
    private val repo get() = app.container.notes

    @Test fun firstStartSeedsTheIntroductionOnlyOnce() {
        app.waitFor("Welcome to Type")
        app.waitFor("Introduction")
        // This throws if the seeded note is absent, which also checks that seeding put it there
        // under its fixed uid.
        val welcome = app.io { repo.all().first { it.uid == "intro-welcome" } }
        app.io { repo.delete(welcome.id) }
        // What the next start runs: a deleted introduction note is not seeded again.
        app.io { Introduction.seedOnce(compose.activity, repo) }
        assertFalse(app.io { repo.hasUid("intro-welcome") })
        // After the second seedOnce the Introduction folder still holds exactly three files.
        assertEquals(3, app.io { repo.allFolders().first { it.name == "Introduction" }.let { repo.folderFiles(it.id) }.size })
    }

    @Test fun settingsPagesAndAFolderOpenAndGoBack() {
        app.waitFor("Introduction")
        app.tap("Settings")
        app.waitFor("Appearance")
        // Each pair is a settings row and a text its page shows; back must return to Appearance
        // before the next row is scrolled to.
        for ((row, shows) in listOf(
            "Writing font" to "Source Code Pro",
            "Edit bottom toolbar" to "Drag",
            "Encrypted sync" to "Passphrase",
            "Publish to the web" to "One-time setup",
            "Font licenses" to "DejaVu Fonts",
        )) {
            app.setting(row)
            app.waitFor(shows)
            app.back()
            app.waitFor("Appearance")
        }
        app.back()
        app.waitFor("Welcome to Type")
        app.tap("Introduction")
        app.waitFor("Counter.jsx")
        app.back()
        app.waitFor("Welcome to Type")
    }

    @Test fun aNoteOpensForWritingOrInPreviewAndDeletingItClosesIt() {
        app.waitFor("Welcome to Type")
        app.tap("Welcome to Type")
        // The editor is an EditText whose text begins with the note's heading, and no WebView
        // means it did not open in preview.
        compose.waitUntil(20_000) { app.editText()?.text?.startsWith("# Welcome to Type") == true }
        assertNull(app.webView())
        app.back()
        val welcome = app.io { repo.all().first { it.uid == "intro-welcome" } }
        // The flag is changed in the store while the list shows, so the next tap opens a WebView
        // instead.
        app.io { repo.setOpensInPreview(welcome.id, true) }
        app.tap("Welcome to Type")
        compose.waitUntil(20_000) { app.webView() != null }
        app.back(); app.back()
        app.more("Welcome to Type")
        // tap picks the last match, so this hits the sheet's Delete item.
        app.tap("Delete")
        compose.waitUntil(20_000) { app.editText() == null && app.webView() == null }
    }
}
