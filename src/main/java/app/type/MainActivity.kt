/*
 * Reads stored settings once, blocking, so the first frame already uses the saved theme and launch
 * mode, then keeps collecting settings so theme changes apply live. Text shared through a send
 * intent is captured only on a fresh start and passed, with the reopen choice, as the starting
 * note session to the navigation host.
 */
package app.type

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation3.runtime.rememberNavBackStack
import app.type.data.LaunchMode
import app.type.navigation.Notes
import app.type.notes.NoteSession
import app.type.ui.design.TypeTheme
import app.type.ui.design.isDark
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = container
        // This stored snapshot also serves as the collector's initial value, so composition never
        // starts from a default theme.
        val initialSettings = runBlocking { container.settings.settings.first() }
        // On recreation the saved state is non-null, so text shared at first launch is not applied
        // again.
        val shared = if (savedInstanceState == null) sharedText(intent) else null

        setContent {
            val settings by container.settings.settings.collectAsStateWithLifecycle(initialValue = initialSettings)
            val dark = settings.theme.isDark()
            // Keyed on the dark flag, so bar styling is reapplied only when darkness flips.
            LaunchedEffect(dark) {
                val bar = if (dark) SystemBarStyle.dark(0)
                else SystemBarStyle.light(0, 0)
                enableEdgeToEdge(statusBarStyle = bar, navigationBarStyle = bar)
            }
            TypeTheme(dark) {
                val backStack = rememberNavBackStack(Notes)
                // Reopen the last note only when the launch mode asks for it
                // and no text was shared into the app.
                val initialSession = NoteSession(
                    openLast = initialSettings.launchMode == LaunchMode.LAST_NOTE && shared == null,
                    sharedText = shared,
                )
                AppNavigation(backStack, settings, dark, initialSession)
            }
        }
    }

    // Ask for a sync whenever the activity leaves the screen.
    override fun onStop() {
        super.onStop()
        container.sync.requestSync(0L)
    }

    /**
     * Any other action, or a send without a text extra, yields null.
     */
    private fun sharedText(intent: Intent?): String? =
        if (intent?.action == Intent.ACTION_SEND) intent.getStringExtra(Intent.EXTRA_TEXT) else null
}
