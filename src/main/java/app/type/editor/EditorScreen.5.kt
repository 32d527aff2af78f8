package app.type.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.type.markdown.ComponentInfo
import app.type.ui.design.Hairline
import app.type.ui.design.TText
import app.type.ui.design.TypeTheme

/** The component picker. Each row shows a component in its JSX form (self-closing, or with
 *  children) and hands it to [onPick]; a last row calls [onOther] for a component not listed. */
@Composable
private fun ComponentPicker(
    components: List<ComponentInfo>?,
    onPick: (ComponentInfo) -> Unit,
    onOther: () -> Unit,
) {
    val c = TypeTheme.colors
    val t = TypeTheme.type
    Column(modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 12.dp)) {
        TText("Insert component", style = t.body.copy(fontWeight = FontWeight.Bold))
        TText(
            "From your Components folder and this note's folder",
            style = t.textSmall, color = c.inkMuted,
        )
    }
    when {
        // Null is not the same as empty. An empty list gets the hint below, while null gets no
        // message and leaves only the Other row.
        components == null -> { /* nothing listed — only the row below is shown */ }
        components.isEmpty() -> TText(
            "No components yet. Add a JSX file to the Components folder.",
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
            style = t.caption, color = c.inkMuted,
        )
        else -> androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier.heightIn(max = 360.dp),
        ) {
            items(components.size) { i ->
                val comp = components[i]
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Each row starts with a hairline to separate it from the one above.
                    Hairline()
                    // Rows cannot take focus, so tapping one picks it without moving focus onto
                    // the picker. The Other row below does the same.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .focusProperties { canFocus = false }
                            .clickable { onPick(comp) }
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // A wrapping component named Card reads "<Card>…</Card>", and a
                            // self-closing one reads "<Card />". Either form stays on one line.
                            TText(
                                text = if (comp.wraps) "<${comp.name}>…</${comp.name}>"
                                else "<${comp.name} />",
                                style = t.text.copy(fontWeight = FontWeight.SemiBold),
                                color = c.title, maxLines = 1,
                            )
                            // " · adds import" is appended only when importLine is non-null.
                            TText(
                                comp.source + (if (comp.importLine != null) " · adds import" else ""),
                                style = t.textSmall, color = c.soft, maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
    // Row for a component that is not in the list.
    Column(modifier = Modifier.fillMaxWidth()) {
        // This row is shown whether the list is null, empty or filled, so a component can always
        // be inserted.
        Hairline()
        Box(modifier = Modifier.fillMaxWidth()
            .focusProperties { canFocus = false }
            .clickable(onClick = onOther)
            .padding(horizontal = 24.dp, vertical = 14.dp)) {
            TText("Other component…", color = c.inkMuted)
        }
    }
}
