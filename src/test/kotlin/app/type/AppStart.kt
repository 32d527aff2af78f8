package app.type

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasText
import app.type.stubs.AndroidKeyStoreStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on its host (README: `mvn -q test -Dtest=AppStart`): Robolectric runs the
 * manifest's TypeApp and MainActivity as Android would; this prints the texts the screen shows and
 * writes a screenshot to target/start.png. Host part only: no app logic here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    init {
        // The device keystore's stand-in (stubs/), which AndroidKeyVault uses for sync and publishing.
        AndroidKeyStoreStandIn.install()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Seeding runs on the app scope: wait until the list shows it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Introduction")).fetchSemanticsNodes().isNotEmpty() }
        println("== screen texts ==")
        println(screenTexts().joinToString("\n"))
        val view = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }

    private fun screenTexts(): List<String> =
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
        }
}
