package app.type.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.type.notes.excludeFromPageSwipe
import app.type.ui.design.Hairline
import app.type.ui.design.TypeTheme

private fun onMoreAction(
    controller: EditorController,
    moreOpen: MutableState<Boolean>,
    action: EditorAction,
) {
    // The menu is closed before the chosen action runs.
    moreOpen.value = false
    controller.perform(action)
}

private fun onCustomizeClicked(
    onCustomizeToolbar: () -> Unit,
    moreOpen: MutableState<Boolean>,
) {
    moreOpen.value = false
    onCustomizeToolbar()
}

@Composable
private fun EditorToolbar(
    actions: List<EditorAction>,
    rows: Int,
    onAction: (EditorAction) -> Unit,
    onMore: () -> Unit,
) {
    // With two or more rows the actions are split in half, the first row taking the extra one.
    val toolRows = if (rows >= 2 && actions.size > 1) {
        // For five actions split is 3, giving rows of three and two. No more than two rows are
        // ever built, even when rows exceeds 2.
        val split = (actions.size + 1) / 2
        listOf(actions.take(split), actions.drop(split))
    } else {
        // A single action stays on one row, so the second row is never empty. An empty list yields
        // one empty row that still carries "⋯".
        listOf(actions)
    }
    Column(
        Modifier.fillMaxWidth().background(TypeTheme.colors.paper).excludeFromPageSwipe(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Hairline()
        for (index in 0 until (toolRows.lastIndex + 1)) {
            val rowActions = toolRows[index]
            Row(
                Modifier.fillMaxWidth().height(46.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the tools the width left over after the "⋯" button.
                ToolRow(actions = rowActions, onAction = onAction, modifier = Modifier.weight(1f))
                // "⋯" sits at the end of the bottom row.
                if (index == (toolRows.lastIndex + 1) - 1) {
                    ToolButton(
                        glyph = "⋯",
                        label = "More tools",
                        style = TypeTheme.type.action.copy(fontSize = 19.sp),
                        onClick = onMore,
                    )
                }
            }
        }
    }
}
