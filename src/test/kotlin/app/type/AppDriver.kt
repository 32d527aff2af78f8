package app.type

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Drives the running app the way a person does: taps, long-presses, back, and what the screen holds. */
class AppDriver<A : ComponentActivity>(val compose: AndroidComposeTestRule<ActivityScenarioRule<A>, A>) {
    val container get() = compose.activity.container

    fun <T> io(block: suspend () -> T): T = runBlocking { block() }

    fun has(text: String) = compose.onAllNodesWithText(text, substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = compose.waitUntil(20_000) { has(text) }

    fun waitGone(text: String) = compose.waitUntil(20_000) { !has(text) }

    // The last match: an open sheet's item comes after the list row of the same name.
    fun tap(text: String) = compose.onAllNodesWithText(text).onLast().performClick()

    fun setting(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Long-press a row: its sheet of actions. */
    fun more(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
    }

    fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Answers the system picker the screen just launched; returns the intent it was launched with. */
    fun answerPicker(result: Intent): Intent {
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        val started = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(started, Activity.RESULT_OK, result)
        return started
    }

    fun editText(): EditText? = editTextIn(compose.activity)

    fun webView(): WebView? = compose.activity.window.decorView.first(WebView::class.java)

    companion object {
        fun editTextIn(activity: Activity): EditText? = activity.window.decorView.first(EditText::class.java)

        private fun <T> View.first(type: Class<T>): T? =
            if (type.isInstance(this)) type.cast(this)
            else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(type) } }
    }
}
