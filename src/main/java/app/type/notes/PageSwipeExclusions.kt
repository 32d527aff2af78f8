package app.type.notes

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

/** Keyed rects in which the page's horizontal swipe must not start. State-backed, so entries can come and go. */
class PageSwipeExclusions internal constructor() {
    /**
     * Snapshot map, so readers recompose when a keyed rect is added or removed.
     */
    internal val rects = mutableStateMapOf<Any, Rect>()
}
