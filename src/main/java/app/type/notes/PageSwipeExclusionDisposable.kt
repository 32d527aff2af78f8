/*
 * When the effect leaves composition, this drops the zone stored under its key from the exclusion
 * map.
 */
package app.type.notes

import androidx.compose.runtime.DisposableEffectResult

class PageSwipeExclusionDisposable(
    private val zones: PageSwipeExclusions,
    private val key: Any,
) : DisposableEffectResult {
    override fun dispose() {
        zones.rects.remove(key)
    }
}
