/*
 * These tests use an empty compose rule and launch MainActivity themselves through
 * ActivityScenario, so each can set the intent or stored settings before the activity starts.
 * Results are read back from the application container's repository.
 */
package app.type

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.type.data.LaunchMode
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Text shared into the app, and the launch mode that reopens the last note. */
@RunWith(RobolectricTestRunner::class)
class LaunchJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<TypeApp>()
    private val repo get() = app.container.notes

    @Test fun sharedTextOpensAsANewSavedNote() {
        val send = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared from the browser")
        ActivityScenario.launch<MainActivity>(send).use {
            // Polls the repository with a blocking call on each check and passes once any note's
            // content equals the shared text exactly.
            compose.waitUntil(20_000) { runBlocking { repo.all() }.any { it.content == "Shared from the browser" } }
        }
    }

    @Test fun lastNoteReopensWhenTheLaunchModeSaysSo() {
        runBlocking {
            // Set before the launch, together with a new note, so the started activity reopens
            // that note.
            app.container.settings.setLaunchMode(LaunchMode.LAST_NOTE)
            repo.create("# Last words\nstill here")
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(20_000) {
                var text = ""
                // onActivity runs the block on the activity's thread and writes the result out;
                // orEmpty gives an empty string while no EditText exists yet.
                scenario.onActivity { a -> text = AppDriver.editTextIn(a)?.text?.toString().orEmpty() }
                text == "# Last words\nstill here"
            }
        }
        // Puts the mode back to NEW_NOTE, but only when the wait above did not throw.
        runBlocking { app.container.settings.setLaunchMode(LaunchMode.NEW_NOTE) }
    }
}
