/*
 * Drives the running MainActivity through AppDriver to change settings on their pages, then
 * compares what the settings store holds, read through app.io. Every test starts on the settings
 * page that openSettings reaches from the notes list. press() clicks stepper buttons and waits for
 * each click to reach the store, so counted presses can be checked against the bounds. The import
 * test holds the picked files behind TreeProvider's latch while the page is left, then releases it
 * and waits for the notes.
 */
package app.type.settings

import android.content.ClipData
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.type.AppDriver
import app.type.MainActivity
import app.type.data.AppSettings
import app.type.data.EditorFont
import app.type.data.LaunchMode
import app.type.data.ScrollHelperMode
import app.type.data.ThemeMode
import app.type.editor.EditorAction
import app.type.notes.TreeProvider
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Settings changed on their pages, through the running app, and kept in the settings store; an
 * import started there runs on after the page is left.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * Launches MainActivity for each test; AppDriver wraps the rule for taps, waits and work on
     * the app's container.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)

    @Before fun openSettings() {
        // Introduction shows once the notes list is up; only then is Settings tapped, and
        // Appearance marks the settings page as open.
        app.waitFor("Introduction")
        app.tap("Settings")
        app.waitFor("Appearance")
    }

    // The settings store outlives the test: the next test's app opens on the notes list again.
    @After fun launchOnTheList() { app.io { app.container.settings.setLaunchMode(LaunchMode.NEW_NOTE) } }

    /**
     * Takes the current value of the settings flow, so each call is a fresh snapshot.
     */
    private fun stored(): AppSettings = app.io { app.container.settings.settings.first() }

    /** Presses a stepper button [times] times, each press waiting for the store to take it. */
    private fun press(description: String, times: Int) = repeat(times) {
        // Compared after the click, so each press is stored before the next one is made.
        val was = stored()
        compose.onNodeWithContentDescription(description).performScrollTo().performClick()
        // At a bound the press changes nothing, so the wait ends without a change.
        runCatching { compose.waitUntil(2_000) { stored() != was } }
    }

    /**
     * Going by the assertions, the presses end at the bounds, 28 and 1.0 here and 12 and 2.2
     * below; presses past a bound leave the value unchanged, which press tolerates.
     */
    @Test fun eachSettingIsKeptWithinItsBounds() {
        val before = stored()
        app.tap("Dark")
        press("Increase text size", 12)
        press("Decrease line spacing", 6)
        // The switch rows end up off and the choice rows take the tapped option, as the copy below
        // expects.
        app.setting("Last note")
        app.setting("Spell check")
        app.setting("Continue lists on Enter")
        app.setting("Right")
        app.setting("Keep line breaks as written")
        app.setting("Load packages from esm.sh")
        app.setting("Bottom toolbar")
        app.setting("Two")
        // The last tap is waited for, since the comparison below reads the store only once.
        compose.waitUntil(5_000) { stored().toolbarRows == 2 }
        // Comparing with a copy of the starting settings also checks that nothing else changed.
        assertEquals(
            before.copy(
                theme = ThemeMode.DARK, fontSize = 28f, lineSpacing = 1.0f, launchMode = LaunchMode.LAST_NOTE,
                spellCheck = false, listContinuation = false, scrollHelper = ScrollHelperMode.RIGHT,
                previewLineBreaks = false, previewNetwork = false, showToolbar = false, toolbarRows = 2,
            ),
            stored(),
        )
        press("Decrease text size", 17)
        press("Increase line spacing", 13)
        assertEquals(12f to 2.2f, stored().let { it.fontSize to it.lineSpacing })
    }

    @Test fun fontsToolbarLicencesAndRestoreIntroduction() {
        app.setting("Preview font")
        app.tap("JetBrains Mono")
        compose.waitUntil(5_000) { stored().previewFont == EditorFont.JETBRAINS_MONO }
        app.back()

        app.setting("Edit bottom toolbar")
        app.waitFor("Shown")
        // Hiding the first shown action stores the default toolbar without its first entry; Reset
        // then sets the stored list back to null.
        compose.onAllNodesWithText("Hide").onFirst().performClick()
        compose.waitUntil(5_000) { stored().bottomToolbar == EditorAction.DEFAULT_TOOLBAR.drop(1).map { it.id } }
        app.tap("Reset")
        compose.waitUntil(5_000) { stored().bottomToolbar == null }
        app.back()

        app.setting("Font licenses")
        app.waitFor("Bitstream")
        app.back()

        val repo = app.container.notes
        // The welcome note is found by its uid and deleted, so Restore introduction has a note to
        // bring back.
        val welcome = app.io { repo.all().first { it.uid == "intro-welcome" } }
        app.io { repo.delete(welcome.id) }
        app.setting("Restore introduction")
        compose.waitUntil(5_000) { app.io { repo.hasUid("intro-welcome") } }
        assertTrue(app.has("Introduction restored"))
    }

    @Test fun anImportRunsOnAfterLeavingSettings() {
        // TreeProvider serves the temporary files as picked documents; its gate latch holds the
        // import at the first file until countDown.
        TreeProvider.register()
        val dir = Files.createTempDirectory("picked").toFile()
        val files = listOf("a.md", "b.md").map { File(dir, it).apply { writeText("imported $it") } }
        val gate = CountDownLatch(1).also { TreeProvider.gate = it }
        // The gate is opened in finally even if a step fails, so the import cannot stay blocked.
        try {
            app.setting("Import files")
            // Both files go into one ClipData, the form a multiple-file picker result takes.
            val picked = ClipData.newRawUri(null, TreeProvider.document(files[0])).apply { addItem(ClipData.Item(TreeProvider.document(files[1]))) }
            app.answerPicker(Intent().apply { clipData = picked })
            // The page is left while the import waits on the first file.
            app.back()
        } finally { gate.countDown() }
        // The import counts as done when two notes start with the text the files were given.
        compose.waitUntil(10_000) { app.io { app.container.notes.all() }.count { it.content.startsWith("imported ") } == 2 }
    }
}
