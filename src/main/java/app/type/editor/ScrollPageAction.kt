package app.type.editor

import androidx.compose.foundation.ScrollState

/** Scrolls forward by two-thirds of the viewport. */
internal class ScrollPageAction(private val scroll: ScrollState) {
    suspend operator fun invoke() {
        // Example: value 100 and viewport 900 give target 700; integer division rounds down.
        val target = scroll.value + (scroll.viewportSize * 2 / 3)
        scroll.animateScrollTo(target)
    }
}
