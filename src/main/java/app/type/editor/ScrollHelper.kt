/*
 * Draws an edge scrollbar for a ScrollTarget and lets the user scroll by dragging it. The view
 * reports scroll changes through onScrollStateChanged, which bumps two counters: version makes
 * this composable recompose, and lastActivity restarts the fade timer. Each pass reads the scroll
 * position, range, viewport height and headings from the view, derives the thumb size and
 * position, and paints the rail, heading ticks and thumb on a Canvas. A drag on the rail turns
 * vertical finger movement into scroll, scaled by how far the finger has moved sideways, while a
 * bubble shows the section and speed. After a pause, a percentage pill fades in beside the thumb.
 */
package app.type.editor

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.type.data.ScrollHelperMode
import app.type.notes.excludeFromPageSwipe
import app.type.ui.design.TText
import app.type.ui.design.TypeTheme

import kotlinx.coroutines.delay

import kotlin.math.roundToInt

/**
 * Distance from the screen edge to the rail's centre line; the touch strip, the percentage pill
 * and the drag bubble are all placed from it.
 */
internal val HelperInset = 22.dp

/**
 * OFF maps to null, which helperMargins treats as no rail, giving equal padding on both sides.
 */
internal fun ScrollHelperMode.side(): HelperSide? = when (this) {
    ScrollHelperMode.LEFT -> HelperSide.LEFT
    ScrollHelperMode.RIGHT -> HelperSide.RIGHT
    ScrollHelperMode.OFF -> null
}

/** Padding on either side of the editing column (so the scrollbar can sit at
 *  the screen edge without overlapping text). */
internal fun helperMargins(side: HelperSide?): Pair<Int, Int> = when (side) {
    // The first value is the start padding and the second the end; the side holding the rail gets
    // 44 and the other side 32.
    HelperSide.LEFT -> 44 to 32
    HelperSide.RIGHT -> 32 to 44
    null -> 24 to 24
}

/**
 * Under 70dp gives full speed, 70 up to 140 gives half, and 140 or more gives quarter; for
 * example, 100dp gives 0.5. Negative distances, from a finger past the rail toward the edge, count
 * as under 70.
 */
internal fun helperSpeed(distanceFromRailDp: Float): Float = when {
    distanceFromRailDp < 70f -> 1f
    distanceFromRailDp < 140f -> 0.5f
    else -> 0.25f
}

/**
 * Custom edge scrollbar. Drag the rail to scroll the document; drag away
 * from it to slow down (1× → ½× → ¼×); heading ticks and a status bubble show
 * where you are.
 */
@Composable
internal fun ScrollHelper(view: ScrollTarget?, side: HelperSide, modifier: Modifier = Modifier) {
    // With no view, nothing is drawn.
    view ?: return
    var version by remember { mutableIntStateOf(0) }
    // Bumped on scroll callbacks and on every drag move, and used as a key so the fade timer
    // restarts.
    var lastActivity by remember { mutableIntStateOf(0) }
    var active by remember { mutableStateOf(false) }
    var idle by remember { mutableStateOf(true) }
    var dragSpeedFactor by remember { mutableStateOf(1f) }

    // Keyed on the view, so a new view gets the callback and the old one has it cleared on
    // dispose.
    DisposableEffect(view) {
        view.onScrollStateChanged = { version++; lastActivity++ }
        onDispose { view.onScrollStateChanged = null }
    }
    // Resting fade: show faintly after a pause in scrolling unless the user is
    // dragging; bright again during drag or fresh scroll.
    LaunchedEffect(lastActivity, active) {
        idle = false
        if (!active) {
            delay(1200)
            idle = true
        }
    }

    if (version < 0) return // reading version makes scroll changes recompose this
    val max = view.maxScroll()
    // Content that fits the viewport shows no helper; this also keeps the later divisions by max
    // away from zero.
    if (max <= 0) return

    val y = view.scrollPosition.coerceIn(0, max)
    val headings = view.headings()
    // Total document height: the scroll range plus one viewport.
    val content = max + view.viewportHeight
    // Takes the last heading in list order at or above the position, with 4px slack. It is null
    // above the first heading, which the bubble shows as "Top".
    val section = headings.lastOrNull { it.y <= y + 4 }
    val colors = TypeTheme.colors
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val onLeft = side == HelperSide.LEFT

    // Three levels: strong while dragging, faint when idle, medium right after a scroll.
    val thumbAlpha by animateFloatAsState(
        targetValue = when {
            active -> 0.9f
            idle -> 0.28f
            else -> 0.6f
        },
        animationSpec = tween(300),
        label = "thumb",
    )
    // The pill shows only at rest, so it never appears alongside the drag bubble.
    val pctAlpha by animateFloatAsState(
        targetValue = if (idle && !active) 1f else 0f,
        animationSpec = tween(300),
        label = "pct",
    )
    // For example, y = 500 with max = 2000 gives 25.
    val pct = (y * 100f / max).roundToInt()

    BoxWithConstraints(modifier.fillMaxSize()) {
        val railPad = 12.dp
        // The rail excludes railPad at the top and bottom.
        val railHeightPx = with(density) { (maxHeight - railPad * 2).toPx() }
        // The thumb's share of the rail matches the viewport's share of the content, with a 28dp
        // minimum. For example, viewport 1000, content 4000 and rail 800px give 200px.
        val thumbPx = maxOf(with(density) { 28.dp.toPx() }, view.viewportHeight * railHeightPx / content)
        // Clamped to at least 1 so a thumb that fills the rail still gives a positive travel.
        val travel = (railHeightPx - thumbPx).coerceAtLeast(1f)
        val thumbY = (y * travel / max)
        // Touch zone hugs the side, centered on the draw rail.
        val railTouchW = 24.dp
        // 22dp - 12dp = 10dp, which centres the 24dp strip on the rail line.
        val innerPad = HelperInset - railTouchW / 2
        val gestureModifier = Modifier
            .align(if (onLeft) Alignment.TopStart else Alignment.TopEnd)
            .padding(vertical = railPad)
            .padding(start = if (onLeft) innerPad else 0.dp, end = if (onLeft) 0.dp else innerPad)
            .width(railTouchW)
            .fillMaxHeight()
            // Keeps the note pager from starting a page swipe on the rail.
            .excludeFromPageSwipe()
            // Keeps system back gestures from starting under the thumb.
            .systemGestureExclusion { c -> Rect(0f, thumbY, c.size.width.toFloat(), thumbY + thumbPx) }
            .semantics {
                contentDescription = "Scroll helper"
                stateDescription = "$pct%" + (section?.let { ", " + it.title }.orEmpty())
            }
            .pointerInput(view, side, railHeightPx) {
                awaitEachGesture {
                    // Starts even when another handler has already consumed the press.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    active = true
                    dragSpeedFactor = 1f
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    var lastY = down.position.y
                    // Where the drag has got to, unrounded, so slow steps under a pixel add up.
                    var targetY = view.scrollPosition.toFloat()
                    while (true) {
                        val event = awaitPointerEvent()
                        // Ends the drag when the tracked pointer is gone or lifted.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        change.consume()
                        // Horizontal distance from the rail, toward the text, picks the speed.
                        val center = size.width / 2f
                        // Inside the strip, size.width is 24dp, so center is the rail. The sign is
                        // flipped on the right side, so distance toward the text is always
                        // positive.
                        val dist = if (onLeft) change.position.x - center else center - change.position.x
                        dragSpeedFactor = helperSpeed(dist.toDp().value)
                        val dy = change.position.y - lastY
                        lastY = change.position.y
                        // Rail movement maps onto the whole document, scaled by the speed.
                        val delta = dy * dragSpeedFactor * view.maxScroll() / railHeightPx
                        targetY = (targetY + delta).coerceIn(0f, view.maxScroll().toFloat())
                        // Only the scroll call is rounded; targetY keeps the fraction for the next
                        // step.
                        view.scrollToY(targetY.roundToInt())
                        lastActivity++
                    }
                    active = false
                }
            }

        Box(gestureModifier, contentAlignment = Alignment.TopStart) {
            Canvas(Modifier.fillMaxSize()) {
                val cx = size.width / 2f
                // 2dp hairline rail — barely there.
                drawRect(
                    color = colors.hairline,
                    topLeft = Offset(cx - 1.dp.toPx(), 0f),
                    size = Size(2.dp.toPx(), size.height),
                )
                // Heading ticks: short, thin, pale; the current section's is wider and highlighted.
                headings.forEach { heading ->
                    val ty = (heading.y.toFloat() / max).coerceAtMost(1f) * travel + thumbPx / 2f
                    val current = heading == section
                    val w = (if (current) 14.dp else 10.dp).toPx()
                    drawRoundRect(
                        color = if (current) colors.action else colors.syntax,
                        topLeft = Offset(cx - w / 2f, ty - 1.dp.toPx()),
                        size = Size(w, 2.dp.toPx()),
                        cornerRadius = CornerRadius(1.dp.toPx()),
                    )
                }
                // The thumb widens from 8dp to 12dp while dragging.
                val tickW = (if (active) 12.dp else 8.dp).toPx()
                drawRoundRect(
                    color = colors.ink.copy(alpha = thumbAlpha),
                    topLeft = Offset(cx - tickW / 2f, thumbY),
                    size = Size(tickW, thumbPx),
                    cornerRadius = CornerRadius(tickW / 2f),
                )
            }
        }

        // Resting percentage, centered on the thumb (paper pill).
        var labelWidth by remember { mutableIntStateOf(0) }
        // The rail's x position in pixels, measured from the left edge.
        val trackPx = with(density) { (if (onLeft) HelperInset else maxWidth - HelperInset).roundToPx() }
        // labelWidth is 0 on the first frame; onSizeChanged then triggers a recomposition that
        // centres the pill on the rail.
        val labelX = trackPx - labelWidth / 2
        // Thumb centre in screen space, since the strip is inset by railPad, raised 9dp so the
        // pill sits across it.
        val labelY = with(density) { railPad.roundToPx() } + (thumbY + thumbPx / 2f).roundToInt() -
            with(density) { 9.dp.roundToPx() }
        // A fully faded pill is not composed at all.
        if (pctAlpha > 0f) {
            TText(
                "$pct%",
                modifier = Modifier
                    .offset { IntOffset(labelX, labelY) }
                    .onSizeChanged { labelWidth = it.width }
                    .alpha(pctAlpha)
                    .background(colors.paper, RoundedCornerShape(50))
                    .border(1.dp, colors.hairline, RoundedCornerShape(50))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                style = TypeTheme.type.caption.copy(fontSize = 10.sp),
                color = colors.inkMuted,
            )
        }

        // Drag bubble: section + speed travel as one HUD, to the inboard side.
        if (active) {
            // Remembered inside the active branch, so it resets each time the bubble leaves. On
            // the right side, it is used to align the bubble's right edge.
            var bubbleW by remember { mutableIntStateOf(0) }
            // 22 + 12 + 8 = 42dp from the edge, which clears the touch strip by 8dp.
            val gap = HelperInset + railTouchW / 2 + 8.dp
            val bx = with(density) {
                if (onLeft) gap.roundToPx() else (maxWidth - gap).roundToPx() - bubbleW
            }
            // The bubble's top sits 20dp above the thumb centre.
            val by = with(density) { railPad.roundToPx() } + (thumbY + thumbPx / 2f).roundToInt() -
                with(density) { 20.dp.roundToPx() }
            Column(
                Modifier
                    .offset { IntOffset(bx, by) }
                    .onSizeChanged { bubbleW = it.width }
                    .widthIn(max = 220.dp)
                    .background(colors.ink, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                TText(
                    section?.title ?: "Top",
                    style = TypeTheme.type.caption.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.paper,
                    maxLines = 1,
                )
                // Exact float comparison works because helperSpeed returns only these three
                // constants.
                TText(
                    "${if (dragSpeedFactor == 1f) "Full speed" else if (dragSpeedFactor == 0.5f) "½ speed" else "¼ speed"} · $pct%",
                    style = TypeTheme.type.caption,
                    color = colors.paper.copy(alpha = 0.7f),
                    maxLines = 1,
                )
            }
        }
    }
}
