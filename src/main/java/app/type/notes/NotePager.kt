/*
 * Renders a three-page note stack (menu, writing, preview) as layered full-screen pages that slide
 * over one another as a shared fractional position changes. Swipes, predictive back and the
 * indicator all read and drive the same NotePagerState. Content inside the stack registers its own
 * root-space rectangles through a CompositionLocal, and the swipe handler compares pointers
 * against them. Session pages are keyed by the session nonce, so a new session recomposes them
 * from scratch. A transient indicator shows the rounded current page after each change or drag.
 */
package app.type.notes

import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.type.ui.design.TText
import app.type.ui.design.TypeTheme
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.round
import kotlinx.coroutines.delay

/**
 * Page count: it bounds the page loop, the indicator dots and the clamp on the indicator's index,
 * so it must match the size of NAMES.
 */
private const val DOTS = 3

/**
 * Indexed by the rounded page number, so entry order must follow the page order 0, 1, 2.
 */
private val NAMES = listOf("Menu", "Writing", "Preview")

// Swipe exclusion zones registered by content inside the pager; null outside of it.
val LocalPageSwipeExclusions = staticCompositionLocalOf<PageSwipeExclusions?> { null }

/**
 * State is restored through NotePagerState.Saver, so the initial session and page only apply when
 * nothing was saved.
 */
@Composable
fun rememberNotePagerState(initialSession: NoteSession?, initialPage: Int): NotePagerState = rememberSaveable(saver = NotePagerState.Saver) {
    NotePagerState(initialSession, initialPage)
}

/**
 * Mark this surface as owning its horizontal swipes: the page stack won't wipe away while a drag starts inside it.
 */
@Composable
fun Modifier.excludeFromPageSwipe(): Modifier {
    // Outside a NotePager there is no registry, so the modifier returns itself unchanged and
    // registers nothing.
    val exclusions = LocalPageSwipeExclusions.current ?: return this
    // A fresh identity object per call site, so each surface owns exactly one entry in the shared
    // map.
    val key = remember { Any() }

    // Keyed on the registry, so if it changes or the surface leaves composition, this surface's
    // rectangle is removed.
    DisposableEffect(exclusions) {
        onDispose { exclusions.rects.remove(key) }
    }

    // Rewritten on every layout pass, so the stored bounds follow the surface as it moves, in root
    // coordinates like the pager origin.
    return onGloballyPositioned { exclusions.rects[key] = it.boundsInRoot() }
}

/**
 * The three-page stack: left = Menu, center = Writing, right = Preview.
 */
@Composable
fun NotePager(
    state: NotePagerState,
    menu: @Composable () -> Unit,
    writing: @Composable (NoteSession) -> Unit,
    preview: @Composable (NoteSession) -> Unit,
    onSwipeRightFromMenu: (() -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val viewConfiguration = LocalViewConfiguration.current
    val c = TypeTheme.colors

    // Only enabled off the first page; each completed back gesture steps one page down.
    PredictiveBackHandler(enabled = state.page > 0) {
        val from = state.page

        try {
            // Back progress events drive the state while the gesture runs; normal completion of
            // the flow commits the step to the previous page.
            it.collect(NotePagerProgressCollector(state, from))
            state.animateTo(from - 1)
        } catch (e: CancellationException) {
            // A cancelled gesture returns to the starting page, and the exception is rethrown so
            // cancellation still propagates.
            state.animateTo(from)
            throw e
        }
    }

    val view = LocalView.current

    // Leaving the writing page hides the soft keyboard.
    LaunchedEffect(state.page) {
        // Page 1 is the writing page; any other settled page triggers the hide, and a missing
        // input service is skipped.
        if (state.page != 1) {
            val imm = view.context.getSystemService(InputMethodManager::class.java)
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    // CompositionLocals are immutable, but the provided object is where pushed content self-registers its active
    // swipe-owners.
    val exclusions = remember { PageSwipeExclusions() }

    // Where the whole stack sits in the root; the swipe handler uses it to compare pointer positions with the
    // root-relative exclusion zones.
    val originState = remember { mutableStateOf(Offset.Zero) }
    var origin by originState

    CompositionLocalProvider(LocalPageSwipeExclusions provides exclusions) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(c.paper)
                .onGloballyPositioned { origin = it.positionInRoot() }
        ) {
            // Kept at least 1 px so the handler and the page offsets never work with a zero width
            // before the first real measure.
            val width = constraints.maxWidth.toFloat().coerceAtLeast(1f)

            val edgePx = with(density) { 24.dp.toPx() }
            val commitDistance = with(density) { 40.dp.toPx() }
            val commitVelocity = with(density) { 350.dp.toPx() }

            // The registry and originState are remembered once, so they are left out of the keys;
            // any size, config or callback change builds a new handler.
            val swipeHandler = remember(
                edgePx, width, state, viewConfiguration, onSwipeRightFromMenu, scope, commitDistance, commitVelocity
            ) {
                PageSwipeGestureHandler(
                    edge = edgePx,
                    width = width,
                    state = state,
                    exclusions = exclusions,
                    config = viewConfiguration,
                    onSwipeRightFromMenu = onSwipeRightFromMenu,
                    scope = scope,
                    commit = commitDistance,
                    flick = commitVelocity,
                    originState = originState
                )
            }

            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit, swipeHandler)
            ) {

                // Fractional: 1.5 means halfway between writing and preview.
                val position = state.position.value
                val session = state.session

                // The menu is composed only while on screen; session pages stay composed once revealed, until the
                // session changes.
                val live = remember(session?.nonce) { mutableSetOf<Int>() }

                // Worked case: at position 0.5, pages 0 and 1 are on screen; at exactly 1.0 only
                // page 1 is, since page 0's distance of 1 fails the 0.999 test.
                for (index in 0 until DOTS) {
                    val onScreen = abs(index - position) < 0.999f
                    if (onScreen) live += index

                    // The menu is dropped once fully covered, while session pages remain in the
                    // live set and stay composed off screen.
                    val render = when (index) {
                        0 -> onScreen
                        else -> session != null && index in live
                    }

                    if (!render) continue

                    // Pages below the current position are the ones being covered.
                    val trailing = index < position
                    val visibilityMod = if (onScreen) Modifier else Modifier.offScreen()

                    // The nonce in the key gives session pages fresh state per session; the menu's
                    // key ignores the session.
                    key(index, if (index != 0) session?.nonce else null) {
                        Box(
                            Modifier
                                .fillMaxSize()
                                .then(visibilityMod)
                                .zIndex(index.toFloat())
                                .graphicsLayer {
                                    // Covered pages move at a third of the distance for a parallax
                                    // effect: at position 1.5, page 1 sits at -width/6 while page
                                    // 2 sits at +width/2.
                                    val dist = (index - position) * width
                                    translationX = if (trailing) dist / 3f else dist
                                }
                                .background(c.paper)
                        ) {
                            when (index) {
                                0 -> menu()
                                // The render check above already requires a session for indices
                                // other than 0, so these non-null assertions hold.
                                1 -> writing(session!!)
                                else -> preview(session!!)
                            }
                            // Pages behind the current one dim as they get covered.
                            if (trailing) {
                                // Dimming grows with coverage, up to 16 percent black: at position
                                // 0.5, page 0 gets alpha 0.08.
                                val progress = (position - index).coerceIn(0f, 1f)
                                Box(
                                    Modifier
                                        .fillMaxSize()
                                        .background(Color.Black.copy(alpha = progress * 0.16f))
                                )
                            }
                        }
                    }
                }

                // Drawn over the stack.
                PageIndicator(
                    state = state,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .zIndex(10f)
                )

            }
        }
    }
}

/**
 * Off-screen pages keep their composition but are hidden from accessibility and, being measured
 * without being placed, are neither drawn nor hit-tested.
 */
private fun Modifier.offScreen(): Modifier = clearAndSetSemantics {}.layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    layout(placeable.width, placeable.height) {
        // Measured but never placed.
    }
}

/**
 * A transient page indicator: dots and the page name, shown on a swipe or page change, drawn over the stack.
 */
@Composable
private fun PageIndicator(state: NotePagerState, modifier: Modifier) {
    var visible by remember { mutableStateOf(false) }
    // True whenever position is between pages or animating toward the settled page.
    val dragging = state.position.value != state.page.toFloat()

    // Restarts on each new show timestamp or drag change, cancelling any pending hide.
    LaunchedEffect(state.shownAt, dragging) {
        // A zero timestamp with no drag means nothing has happened yet, so the indicator stays
        // hidden at startup.
        if (state.shownAt == 0L && !dragging) return@LaunchedEffect
        visible = true
        // While dragging it stays visible; the timed hide only runs once the position settles.
        if (dragging) return@LaunchedEffect
        delay(1_500)
        visible = false
    }

    val c = TypeTheme.colors
    // Rounded to the nearest page: 1.4 shows Writing, 1.6 shows Preview.
    val current = round(state.position.value).toInt().coerceIn(0, DOTS - 1)

    AnimatedVisibility(
        visible = visible,
        modifier = modifier
            .statusBarsPadding()
            .padding(top = 10.dp, end = 14.dp),
        enter = fadeIn(tween(200)) + slideInVertically(tween(200)) { -it / 3 },
        exit = fadeOut(tween(250)) + slideOutVertically(tween(250)) { -it / 3 }
    ) {
        // The polite live region lets accessibility services announce the page name when it
        // changes.
        Row(
            Modifier
                .background(c.ink, RoundedCornerShape(50))
                .padding(horizontal = 11.dp, vertical = 6.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            for (page in 0 until DOTS) {
                Box(
                    Modifier
                        .size(5.dp)
                        .alpha(if (page == current) 1f else 0.35f)
                        .background(c.paper, CircleShape)
                )
            }

            TText(
                text = NAMES[current],
                modifier = Modifier.padding(start = 3.dp),
                style = TypeTheme.type.caption.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold),
                color = c.paper
            )
        }
    }
}
