/*
 * Turns drags on the scroll rail into scrolling of a ScrollTarget. On first touch it stops any
 * fling, marks the helper active and, if the finger lands outside the thumb, jumps so the thumb
 * centres under it. Each later move scrolls by the vertical pointer delta times a speed taken from
 * the horizontal distance to the rail, snapping to nearby headings with a haptic tick. The shared
 * states active, speed and lastActivity let the overlay react: lastActivity is bumped on every
 * move and on release, and active and speed are reset when the finger lifts.
 */
package app.type.editor

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/** Pointer handler for the scroll helper rail. */
internal class ScrollHelperPointerInput(
    private val view: ScrollTarget,
    private val railHeightPx: Float,
    private val left: Boolean,
    private val haptics: HapticFeedback,
    private val active: MutableState<Boolean>,
    private val speed: MutableState<Float>,
    private val lastActivity: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Keep a handle on the physical pointer. Moving left/right changes
            // the sensitivity without jumping or abandoning the drag.
            val down = awaitFirstDown()
            down.consume()
            active.value = true
            view.stopFling()

            val maxScroll = view.maxScroll().coerceAtLeast(1)
            // The thumb length is the viewport's share of the whole content, at least 28dp: with a
            // 1000px rail, viewport 500 and maxScroll 1500, it is 1000*500/2000 = 250px.
            val thumb = max(28.dp.toPx(), railHeightPx * view.viewportHeight / (view.viewportHeight + maxScroll))
            // Continuing the example, travel is 750px; the floor of 1 keeps the divisions below
            // from dividing by zero.
            val travel = (railHeightPx - thumb).coerceAtLeast(1f)
            // Touching the rail outside the thumb jumps so the thumb is centred
            // under the finger. A later drag is applied as pointer deltas below.
            val currentThumbY = view.scrollPosition * travel / maxScroll
            if (down.position.y < currentThumbY || down.position.y > currentThumbY + thumb) {
                // Maps the finger to the thumb centre: a touch at y=500 with a 250px thumb gives
                // (500-125)/750 = 0.5, so it scrolls to 750.
                view.scrollToY((maxScroll * ((down.position.y - thumb / 2f) / travel)).roundToInt())
            }
            // virtualY keeps the unsnapped position, so a drag can leave a heading it snapped to
            // instead of staying stuck there.
            var virtualY = view.scrollPosition.toFloat()
            var previousY = down.position.y
            var snapped: ScrollHeading? = null
            // Horizontal distance is measured from x = size.width for a left rail and from x = 0
            // otherwise.
            val distanceOrigin = if (left) size.width.toFloat() else 0f

            while (true) {
                val event = awaitPointerEvent()
                val pointer = event.changes.firstOrNull { it.id == down.id }
                // Only the pointer that started the gesture counts; the drag ends when it lifts or
                // is no longer reported.
                if (pointer == null || !pointer.pressed) break
                pointer.consume()
                val distanceFromRail = abs(pointer.position.x - distanceOrigin).toDp()
                speed.value = helperSpeed(distanceFromRail.value)
                // maxScroll is read again on each event, so changes in content length during the
                // drag are picked up.
                val length = view.maxScroll().coerceAtLeast(1)
                // At speed 1 a 75px move with length 1500 and travel 750 scrolls 150px; the result
                // is clamped to the content.
                virtualY = (virtualY + (pointer.position.y - previousY) * speed.value * length / travel).coerceIn(0f, length.toFloat())
                previousY = pointer.position.y
                // The snap window is 1.2% of the length, so with a length of 1500 a heading within
                // 18px is taken.
                val key = view.headings().firstOrNull { abs(it.y - virtualY) < length * 0.012f }
                // The tick fires only when a new heading is entered; moving away resets snapped to
                // null, so coming back to the same heading ticks again.
                if (key != null && key != snapped) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                snapped = key
                view.scrollToY(key?.y ?: virtualY.roundToInt())
                lastActivity.intValue += 1
            }

            active.value = false
            speed.value = 1f
            lastActivity.intValue += 1
        }
    }
}
