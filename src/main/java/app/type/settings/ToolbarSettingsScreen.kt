package app.type.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import app.type.data.AppSettings
import app.type.data.SettingsRepository
import app.type.editor.EditorAction
import app.type.editor.glyphStyle
import app.type.ui.design.ActionTone
import app.type.ui.design.SectionLabel
import app.type.ui.design.TText
import app.type.ui.design.TextAction
import app.type.ui.design.TypeMetrics
import app.type.ui.design.TypeTheme
import app.type.ui.design.bottomHairline

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private val ROW = TypeMetrics.rowHeight

/** Edits the order and visibility of the bottom toolbar or the selection popup. Drag a row by its handle to reorder, tap Hide or Show to move it between shown and hidden. */
@Composable
fun ToolbarSettingsScreen(
    popup: Boolean,
    settings: AppSettings,
    repo: SettingsRepository,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val defaults = if (popup) EditorAction.DEFAULT_POPUP else EditorAction.DEFAULT_TOOLBAR
    val stored = if (popup) settings.popupToolbar else settings.bottomToolbar
    // No stored order, or a cleared one, falls back to the defaults.
    val saved = stored?.let(EditorAction::fromIds) ?: defaults

    // Local order during a drag, reseeded from settings whenever the saved value
    // changes and nothing is being dragged.
    val shown = remember { mutableStateListOf<EditorAction>() }
    // The row held by a drag.
    var dragging by remember { mutableStateOf<EditorAction?>(null) }
    // The saved order the list was last seeded from.
    var seeded by remember { mutableStateOf<List<EditorAction>?>(null) }
    // Reseeding during a drag would undo the local order whenever a stored value arrives, so only
    // an idle list is overwritten, and only when the saved order itself changed (compared by
    // content): a finished drag keeps its order until the store catches up.
    if (dragging == null && seeded != saved) {
        seeded = saved
        shown.clear()
        shown.addAll(saved)
    }
    // Hidden rows keep the order of EditorAction.entries, not the order they were hidden in.
    val hidden = EditorAction.entries.filterNot { it in shown }

    Page(if (popup) "Selection popup" else "Bottom toolbar", "Settings", onBack,
        trailing = { TextAction("Reset", { saveToolbar(scope, popup, repo, null) }) }) {
        TText("Drag \u2261 to reorder. Tap Hide or Show.", style = TypeTheme.type.caption, color = TypeTheme.colors.inkMuted)
        SectionLabel("Shown")
        if (shown.isEmpty()) TText("No tools. Show some from the list below.", style = TypeTheme.type.action, color = TypeTheme.colors.inkMuted)

        val density = LocalDensity.current
        // A drag of one row height moves a row by exactly one slot, because rows are ROW tall.
        val rowPx = with(density) { ROW.toPx() }
        shown.forEachIndexed { i, action ->
            key(action) {
                // Kept per action key, so a row's offset follows it when the list reorders.
                val offset = remember { mutableFloatStateOf(0f) }
                val isDragging = dragging == action
                // Lift the held row above its neighbours so it never draws
                // underneath a row it has slid over.
                ToolRow(
                    action,
                    Modifier
                        .zIndex(if (isDragging) 1f else 0f)
                        .graphicsLayer { translationY = if (isDragging) offset.floatValue else 0f }
                        .background(if (isDragging) TypeTheme.colors.wash else TypeTheme.colors.paper)
                        // The drag is a gesture a TalkBack user cannot make, so the
                        // same reorder is offered as custom actions.
                        .semantics {
                            customActions = listOf(
                                CustomAccessibilityAction("Move up") {
                                    // i is the index at this composition. An index before the
                                    // start or past the end is ignored by moveItem, and the list
                                    // changes only when the saved order comes back.
                                    moveItem(shown, scope, repo, popup, i, i - 1); true
                                },
                                CustomAccessibilityAction("Move down") {
                                    moveItem(shown, scope, repo, popup, i, i + 1); true
                                },
                            )
                        },
                    trailing = {
                        TextAction("Hide", { saveToolbar(scope, popup, repo, shown.minus(action)) })
                        Box(
                            Modifier
                                .size(TypeMetrics.touch)
                                .semantics { contentDescription = "Reorder ${action.label}" }
                                .pointerInput(action) {
                                    detectDragGestures(
                                        onDragStart = { dragging = action; offset.floatValue = 0f },
                                        onDragEnd = {
                                            dragging = null; offset.floatValue = 0f
                                            saveToolbar(scope, popup, repo, shown.toList())
                                        },
                                        onDragCancel = {
                                            // Give up rather than save a half-made order.
                                            dragging = null; offset.floatValue = 0f
                                        },
                                        onDrag = { change, drag ->
                                            change.consume()
                                            offset.floatValue += drag.y
                                            val from = shown.indexOf(action)
                                            val moved = (offset.floatValue / rowPx).roundToInt()
                                            val to = (from + moved).coerceIn(0, shown.lastIndex)
                                            if (to != from) {
                                                shown.add(to, shown.removeAt(from))
                                                // Shift the offset back by the distance the row just
                                                // jumped so it stays under the finger. With rowPx
                                                // 126 and offset 70, the row moves down one slot and
                                                // the offset becomes -56, so it is drawn at the same
                                                // place on screen.
                                                offset.floatValue -= (to - from) * rowPx
                                            }
                                        },
                                    )
                                },
                            contentAlignment = Alignment.Center,
                        ) { TText("\u2261", style = TypeTheme.type.body, color = TypeTheme.colors.syntax) }
                    },
                )
            }
        }

        SectionLabel("Hidden")
        hidden.forEach { action ->
            key("h-${action.id}") {
                ToolRow(action, trailing = {
                    TextAction("Show", { saveToolbar(scope, popup, repo, shown.plus(action)) }, tone = ActionTone.Primary)
                })
            }
        }
    }
}

/** Writes the order for whichever toolbar is being edited; null clears the stored order so the defaults apply. */
private fun saveToolbar(scope: CoroutineScope, popup: Boolean, repo: SettingsRepository, list: List<EditorAction>?): Job =
    scope.launch {
        // A null list stays null, which clears the stored order.
        val ids = list?.map { it.id }
        if (popup) repo.setPopupToolbar(ids) else repo.setBottomToolbar(ids)
    }

/** Moves the row at [from] to [to] and saves the new order; a target outside the list is ignored. */
private fun moveItem(
    shown: SnapshotStateList<EditorAction>,
    scope: CoroutineScope,
    repo: SettingsRepository,
    popup: Boolean,
    from: Int,
    to: Int,
) {
    if (to !in shown.indices) return
    // Work on a copy so the shown list changes only when the stored order changes.
    val list = shown.toMutableList().apply { add(to, removeAt(from)) }
    saveToolbar(scope, popup, repo, list)
}

@Composable
private fun ToolRow(action: EditorAction, modifier: Modifier = Modifier, trailing: @Composable () -> Unit) {
    Row(
        modifier
            .fillMaxWidth()
            .height(ROW)
            .bottomHairline(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Glyphs that are whole words are not drawn; only symbol glyphs get the slot.
        Box(Modifier.width(48.dp), contentAlignment = Alignment.TopStart) {
            // A single letter still counts as a symbol and is drawn.
            val isText = action.glyph.length > 1 && action.glyph.all { it.isLetter() }
            if (!isText) TText(action.glyph, style = glyphStyle(action), color = TypeTheme.colors.inkMuted)
        }
        TText(action.label, Modifier.weight(1f), maxLines = 1)
        trailing()
    }
}
