package app.type.editor

import androidx.compose.runtime.DisposableEffectResult

/** Removes the scroll-state callback when the overlay leaves composition. */
internal class ScrollTargetDisposable(private val view: ScrollTarget) : DisposableEffectResult {
    /**
     * Clearing the callback drops the view's reference to the overlay's lambda.
     */
    override fun dispose() { view.onScrollStateChanged = null }
}
