package app.type.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.type.ui.design.ActionTone
import app.type.ui.design.TText
import app.type.ui.design.TextAction
import app.type.ui.design.TypeTheme

// Lists the actions outside the toolbar and those in it, each as a grid of tappable tiles,
// followed by a button that opens the toolbar customization.
@Composable
private fun AllTools(
    inToolbar: List<EditorAction>,
    onAction: (EditorAction) -> Unit,
    onCustomize: () -> Unit,
) = Column(
    Modifier.padding(horizontal = 16.dp),
) {
    // More tools holds every EditorAction not in the toolbar, in enum declaration order, while the
    // toolbar group keeps the order of inToolbar. A group with no actions is skipped, so it shows
    // no title.
    listOf(
        "More tools" to EditorAction.entries.filterNot { it in inToolbar },
        "In your toolbar" to inToolbar,
    ).forEach { (title, list) ->
        if (list.isEmpty()) return@forEach
        TText(
            title.uppercase(),
            Modifier.padding(start = 8.dp, top = 4.dp, bottom = 4.dp),
            TypeTheme.type.section,
            TypeTheme.colors.inkMuted,
        )
        FlowRow(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
            // Each tile is fixed at 84dp wide, so FlowRow wraps tiles into an even grid. The tiles
            // are set so they cannot take focus, which means a tap runs the action without moving
            // focus.
            list.forEach { action ->
                Column(
                    Modifier
                        .width(84.dp)
                        .focusProperties { canFocus = false }
                        .clickable { onAction(action) }
                        .padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // maxLines = 1 on the glyph and the label keeps every tile one line each, so
                    // tiles in a row stay level.
                    TText(action.glyph, style = glyphStyle(action), color = TypeTheme.colors.ink, maxLines = 1)
                    TText(
                        action.label,
                        style = TypeTheme.type.caption.copy(fontSize = 11.sp),
                        color = TypeTheme.colors.inkMuted,
                        maxLines = 1,
                    )
                }
            }
        }
    }
    Box(Modifier.padding(start = 4.dp), contentAlignment = Alignment.TopStart) {
        TextAction("Customize toolbar", onCustomize, tone = ActionTone.Primary)
    }
}
