/*
 * Turns horizontal drags on the pager into page changes, watching each press in the Initial
 * pointer pass so it sees touches before children do. A press is skipped if it lands near either
 * side, lands inside an exclusion rectangle, or comes while a page animation runs. Otherwise it is
 * tracked until it passes the touch slop. The drag is claimed only if it is mostly horizontal and
 * starts before the long-press timeout. While claimed, the handler consumes each change and snaps
 * the pager to a fractional page. On release it settles by distance or velocity.
 */
package app.type.notes

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.ViewConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

// Claims a drag only past the touch slop and before the long-press timeout runs out.
internal class PageSwipeGestureHandler(
    private val edge: Float,
    private val width: Float,
    private val state: NotePagerState,
    private val exclusions: PageSwipeExclusions,
    private val config: ViewConfiguration,
    private val onSwipeRightFromMenu: (() -> Unit)?,
    private val scope: CoroutineScope,
    private val commit: Float,
    private val flick: Float,
    private val originState: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Initial pass sees the press before children handle it in the main pass.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Only presses in the middle band, at least `edge` in from both sides, can start a
            // swipe.
            if (down.position.x < edge || down.position.x > width - edge) return@awaitEachGesture
            // A press during a running settle animation is left alone rather than restarting the
            // drag.
            if (state.position.isRunning) return@awaitEachGesture
            // Shift the local press position by the pad's origin so it matches the zones' space.
            val atRoot = down.position + originState.value
            // Press inside an excluded zone: not a page swipe.
            if (exclusions.rects.values.any { it.contains(atRoot) }) return@awaitEachGesture
            // This is the page at press time and the base for the fractional position.
            var start = state.page
            val tracker = VelocityTracker()
            tracker.addPosition(down.uptimeMillis, down.position)
            var claimed = false
            var dx = 0f
            var dy = 0f
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull { source -> source.id == down.id }
                // The gesture ends when the tracked pointer lifts or disappears from the event.
                if (change == null || !change.pressed) break
                val delta = change.positionChange()
                dx += delta.x
                dy += delta.y
                tracker.addPosition(change.uptimeMillis, change.position)
                if (!claimed) {
                    val moved = abs(dx) > config.touchSlop || abs(dy) > config.touchSlop
                    val longPressPending =
                        change.uptimeMillis - down.uptimeMillis <= config.longPressTimeoutMillis
                    // Each move before claiming checks the elapsed time, so a finger that rests
                    // past the long-press timeout and then moves is given up.
                    if (!longPressPending) return@awaitEachGesture
                    if (moved) {
                        // Mostly-vertical drags are not page swipes.
                        if (abs(dx) < abs(dy) * 2f || state.blockSwipe()) {
                            return@awaitEachGesture
                        }
                        // No note page to reveal.
                        if (start == 0 && dx < 0 && !state.hasNote) return@awaitEachGesture
                        // Swiping right from the first page needs a menu callback.
                        if (start == 0 && dx > 0 && onSwipeRightFromMenu == null) {
                            return@awaitEachGesture
                        }
                        claimed = true
                        // Prepare the next page's preview while the gesture is in flight.
                        if (dx < 0 && start == 1) scope.launch { state.preparePreview() }
                    }
                }
                if (claimed) {
                    // Consuming the claimed moves tells children in later passes that the pager
                    // owns them.
                    change.consume()
                    // Without a note the upper bound is page 0, so any leftward pull only
                    // rubber-bands.
                    val max = if (state.hasNote) 2f else 0f
                    // For example, start = 1, dx = -150 and width = 300 give next = 1.5.
                    var next = start - dx / width
                    // Rubber-band past either end.
                    if (next < 0f) next /= 3f
                    // Overshoot counts one third, so with max = 2, a next of 2.6 becomes 2.2, and
                    // -0.6 becomes -0.2.
                    if (next > max) next = max + (next - max) / 3f
                    scope.launch { state.position.snapTo(next) }
                }
            }
            if (!claimed) return@awaitEachGesture
            val velocityX = tracker.calculateVelocity().x
            val target =
                when {
                    // A leftward drag (negative dx) advances if it goes past `commit` or flings
                    // faster than `flick`. For example, dx = -50 with a velocity of -2000 still
                    // gives start + 1 when `flick` is below 2000.
                    dx < -commit || velocityX < -flick -> start + 1
                    dx > commit || velocityX > flick -> start - 1
                    else -> start
                }

            scope.launch {
                // A target below zero only comes from a rightward swipe on page 0. The pager
                // settles back at 0 before the menu callback runs.
                if (target < 0) {
                    state.animateTo(0)
                    onSwipeRightFromMenu?.invoke()
                } else {
                    state.animateTo(target)
                }
            }
        }
    }
}
