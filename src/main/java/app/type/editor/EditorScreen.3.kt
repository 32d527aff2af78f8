package app.type.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.type.ui.design.TText
import app.type.ui.design.TypeTheme

// ── Tool row ────────────────────────────────────────────────────────────────

/** A single tool cell: a glyph, with the label as its content description. */
@Composable
private fun ToolButton(glyph: String, label: String, style: TextStyle, onClick: () -> Unit) {
    // The focusProperties call sits before clickable so that clickable's own focus target cannot
    // take focus, and a tap never pulls focus away. Padding after clickable keeps the whole cell
    // tappable, at least 44dp wide. Screen readers announce the label, not the glyph.
    Box(
        modifier =
            Modifier.fillMaxHeight()
                .widthIn(min = 44.dp)
                .focusProperties { canFocus = false }
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp)
                .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { TText(text = glyph, style = style, color = TypeTheme.colors.inkMuted) }
}
