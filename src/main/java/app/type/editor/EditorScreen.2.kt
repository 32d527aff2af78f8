package app.type.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.type.ui.design.TText
import app.type.ui.design.TypeTheme
import kotlinx.coroutines.launch

// The tool row: a scrollable strip of tool buttons with edge gradients and a forward
// arrow shown while more tools lie off screen.
@Composable
private fun ToolRow(
    actions: List<EditorAction>,
    onAction: (EditorAction) -> Unit,
    modifier: Modifier,
) {
    // Reading canScrollForward and canScrollBackward from this state recomposes the fades and
    // arrow as the row scrolls.
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Both fades and the arrow's ground use this one colour, so the gradient ends in the same
    // colour the arrow sits on.
    val paper = TypeTheme.colors.paper
    Box(modifier = modifier.fillMaxHeight()) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .horizontalScroll(scroll)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            actions.forEach { action ->
                ToolButton(
                    glyph = action.glyph,
                    label = action.label,
                    style = glyphStyle(action),
                    onClick = { onAction(action) },
                )
            }
        }
        // Edge fades mark that the row scrolls. The leading one only shows once there is
        // something behind it.
        if (scroll.canScrollForward) {
            // Later children of a Box draw on top, so this overlay must follow the scrolling Row
            // to cover its trailing tools.
            Row(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fade leads into the arrow's paper-coloured ground.
                Box(
                    modifier = Modifier
                        .width(28.dp)
                        .fillMaxHeight()
                        .background(Brush.horizontalGradient(listOf(paper.copy(alpha = 0f), paper))),
                )
                // More tools lie off to the right — one tap pages the row forward.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .background(paper)
                        // The pager takes no focus.
                        .focusProperties { canFocus = false }
                        .clickable {
                            // The click handler cannot suspend, so the animation runs in the
                            // composition's scope and is cancelled if the row leaves composition.
                            scope.launch {
                                // Pages forward by three quarters of the viewport, so a quarter of
                                // the tools already seen stays on screen as context. With value 0
                                // and viewport 400, target is 300. The clamp stops the target from
                                // passing the end of the row.
                                val target = scroll.value + scroll.viewportSize -
                                    scroll.viewportSize / 4
                                scroll.animateScrollTo(target.coerceIn(0, scroll.maxValue))
                            }
                        }
                        .padding(horizontal = 8.dp)
                        .semantics { contentDescription = "Show more tools" },
                    contentAlignment = Alignment.Center,
                ) {
                    TText(
                        "›",
                        style = TypeTheme.type.action.copy(fontSize = 20.sp),
                        color = TypeTheme.colors.syntax,
                    )
                }
            }
        }
        // Also placed after the Row so the leading fade draws over the first tools.
        if (scroll.canScrollBackward) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(20.dp)
                    .fillMaxHeight()
                    .background(Brush.horizontalGradient(listOf(paper, paper.copy(alpha = 0f)))),
            )
        }
    }
}
