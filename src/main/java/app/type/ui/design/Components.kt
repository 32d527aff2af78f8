/*
 * The shared Compose building blocks of the screens: text, rules, text buttons, headers, a dialog,
 * a bottom sheet, a toast, setting rows, text fields and stroked line icons. Each piece reads its
 * colours from TypeTheme.colors and its sizes from TypeMetrics during composition, so the same
 * theme values reach every screen that uses them. All text goes through the AnnotatedString form
 * of TText, and highlighted builds the marked strings it draws for search results. Sheet and Toast
 * fill the screen they are composed in and draw over whatever was composed before them, while
 * TypeDialog opens its own dialog window. The icons are built lazily, once, on first read.
 */
package app.type.ui.design

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.type.markdown.SearchMatches
import kotlinx.coroutines.delay

// ---- text ----

/** Plain text in the theme's ink and body style unless told otherwise. */
@Composable
fun TText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TypeTheme.type.body,
    color: Color = TypeTheme.colors.ink,
    maxLines: Int = Int.MAX_VALUE,
) = TText(AnnotatedString(text), modifier, style, color, maxLines)

/** Styled text, e.g. a title with its search matches marked by [highlighted]. */
@Composable
fun TText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    style: TextStyle = TypeTheme.type.body,
    color: Color = TypeTheme.colors.ink,
    maxLines: Int = Int.MAX_VALUE,
) {
    // The colour is merged over the style, so the color argument wins over any colour the style
    // carries. Ellipsis marks the cut when maxLines stops the text; with the default of
    // Int.MAX_VALUE the line count never cuts it.
    BasicText(
        text = text,
        modifier = modifier,
        style = style.merge(TextStyle(color = color)),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * [text] with every match of [query] (SearchMatches.ranges: trimmed, case-insensitive) set in the
 * theme's mark colours. A null or blank query marks nothing.
 */
@Composable
fun highlighted(text: String, query: String?): AnnotatedString {
    val colors = TypeTheme.colors
    // Without a query there is nothing to look up. A blank query is passed on, and the text's
    // plain form comes back when it yields no ranges.
    val ranges = if (query == null) emptyList() else SearchMatches.ranges(text, query)
    // A plain AnnotatedString is returned when nothing matches, so the builder runs only when
    // there is a mark to add.
    if (ranges.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        append(text)
        val mark = SpanStyle(color = colors.markText, background = colors.mark)
        // Each range is inclusive, while addStyle takes an exclusive end, hence the + 1: a match
        // over 3..5 becomes addStyle(mark, 3, 6) and marks characters 3, 4 and 5.
        ranges.forEach { addStyle(mark, it.first, it.last + 1) }
    }
}

/** The small spaced capitals above a group of rows. */
@Composable
fun SectionLabel(text: String) {
    // Kotlin's uppercase() ignores the device locale. The heading semantics let screen readers
    // jump from section to section.
    TText(
        text.uppercase(),
        Modifier.padding(top = 28.dp, bottom = 8.dp).semantics { heading() },
        TypeTheme.type.section,
        TypeTheme.colors.inkMuted,
    )
}

/** A screen's title under its header. */
@Composable
fun LargeTitle(text: String) {
    // Marked as a heading for accessibility, like SectionLabel, but drawn in the title style and
    // colour.
    TText(
        text,
        Modifier.padding(top = 8.dp, bottom = 12.dp).semantics { heading() },
        TypeTheme.type.title,
        TypeTheme.colors.title,
    )
}

// ---- lines ----

/** A full-width hairline rule. */
@Composable
fun Hairline() {
    // The box is only as tall as the hairline thickness, and its background is the line itself.
    Box(Modifier.fillMaxWidth().height(TypeMetrics.hairline).background(TypeTheme.colors.hairline))
}

/** Draws a hairline along the bottom edge, over whatever background comes before it. */
fun Modifier.bottomHairline(): Modifier = composed {
    // composed gives a composition scope in which the theme colour can be read. The drawBehind
    // lambda runs later, at draw time, and is not a composable context.
    val color = TypeTheme.colors.hairline
    drawBehind {
        val stroke = TypeMetrics.hairline.toPx()
        // The line is centred half a stroke above the bottom edge, so the whole stroke stays
        // inside the bounds: with a 1 px stroke on a 48 px row, y is 47.5.
        val y = size.height - stroke / 2
        drawLine(color, Offset(0f, y), Offset(size.width, y), stroke)
    }
}

// ---- actions ----

private val ActionTone.color: Color
    /**
     * The colour of each enabled tone. A disabled TextAction ignores the tone and uses the syntax
     * colour.
     */
    @Composable get() = when (this) {
        ActionTone.Primary -> TypeTheme.colors.action
        ActionTone.Secondary -> TypeTheme.colors.ink
        ActionTone.Danger -> TypeTheme.colors.danger
    }

/** A text button: the label alone, coloured by [tone], with a touch-sized target. */
@Composable
fun TextAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tone: ActionTone = ActionTone.Secondary,
    enabled: Boolean = true,
) {
    // heightIn comes first so the target is at least touch-sized. The clip before clickable rounds
    // the press ripple. The padding after clickable keeps the 8 dp sides inside the tappable area.
    Box(
        modifier
            .heightIn(min = TypeMetrics.touch)
            .clip(RoundedCornerShape(TypeMetrics.radiusControl))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps a long label on one line, ending in an ellipsis.
        TText(
            label,
            style = TypeTheme.type.action,
            color = if (enabled) tone.color else TypeTheme.colors.syntax,
            maxLines = 1,
        )
    }
}

/** A row of a screen's top: [leading] at the start, [trailing] at the end. */
@Composable
fun Header(
    modifier: Modifier = Modifier,
    leading: @Composable RowScope.() -> Unit = EmptySlots.headerLeading,
    trailing: @Composable RowScope.() -> Unit = EmptySlots.headerTrailing,
) {
    Row(
        modifier.fillMaxWidth().heightIn(min = TypeMetrics.rowHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The negative offset lines the first label up with the gutter, not its touch padding.
        Row(Modifier.offset(x = (-8).dp), verticalAlignment = Alignment.CenterVertically, content = leading)
        // The weighted spacer takes all the free width and pushes the trailing row to the end.
        Spacer(Modifier.weight(1f))
        // This mirrors the leading row's negative offset, so the last trailing label's touch
        // padding hangs past the edge and its text lines up with the gutter.
        Row(Modifier.offset(x = 8.dp), verticalAlignment = Alignment.CenterVertically, content = trailing)
    }
}

// ---- overlays ----

/**
 * A modal dialog on the raised surface: [title], the [content], and the [actions] in a row at the
 * end. Back and a tap outside call [onDismiss].
 */
@Composable
fun TypeDialog(
    title: String,
    onDismiss: () -> Unit,
    actions: @Composable RowScope.() -> Unit = EmptySlots.dialogActions,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A full-width window with the gutter as margin: under the platform's wrap-content width a
    // text field in the dialog keeps resizing the window.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val colors = TypeTheme.colors
        // One shape serves both the background and the border, so the two share the same corners.
        val shape = RoundedCornerShape(TypeMetrics.radiusPopup)
        // Modifier order matters here. The first padding is the outer margin, the width is then
        // capped at 480 dp, the background and border are drawn inside that margin, and the last
        // padding insets the content.
        Column(
            Modifier
                .padding(horizontal = TypeMetrics.gutter)
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .background(colors.raised, shape)
                .border(TypeMetrics.hairline, colors.raisedBorder, shape)
                .padding(start = TypeMetrics.gutter, end = TypeMetrics.gutter, top = 20.dp, bottom = 8.dp),
        ) {
            TText(
                title,
                Modifier.padding(bottom = 12.dp).semantics { heading() },
                TypeTheme.type.body.copy(fontWeight = FontWeight.Bold),
                colors.title,
            )
            // weight(1f, fill = false) lets a tall content column shrink and scroll, which keeps
            // the title and the actions on screen. Short content takes only its own height.
            Column(Modifier.verticalScroll(rememberScrollState()).weight(1f, fill = false), content = content)
            // The 8 dp offset matches the horizontal padding of TextAction, so the last action's
            // text lines up with the dialog's inner edge instead of its touch padding.
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp).offset(x = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
                content = actions,
            )
        }
    }
}

/**
 * A bottom sheet drawn over the screen it is called in (callers put it last in a full-size Box):
 * a scrim that closes it on tap, and the raised panel holding [content]. Back closes it too.
 */
@Composable
fun Sheet(open: Boolean, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Returning early also leaves the BackHandler out of the composition, so Back reaches onClose
    // only while the sheet is open.
    if (!open) return
    BackHandler(onBack = onClose)
    val colors = TypeTheme.colors
    val shape = RoundedCornerShape(topStart = TypeMetrics.radiusSheet, topEnd = TypeMetrics.radiusSheet)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // The scrim fills the whole screen under the panel. It shows no press indication and gives
        // accessibility services a "Close" label for its tap.
        Box(
            Modifier
                .fillMaxSize()
                .background(colors.scrim)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClickLabel = "Close",
                    onClick = onClose,
                ),
        )
        // Background and border come before navigationBarsPadding, so the panel's colour reaches
        // behind the navigation bar. The scroll comes before the inner padding, so that padding
        // scrolls with the content.
        Column(
            Modifier
                .fillMaxWidth()
                .widthIn(max = 640.dp)
                .background(colors.raised, shape)
                .border(TypeMetrics.hairline, colors.raisedBorder, shape)
                // Taps on the panel's own blank space must not fall through to the scrim.
                .pointerInput(Unit) { detectTapGestures { } }
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(top = 20.dp, bottom = 12.dp),
            content = content,
        )
    }
}

/** One action row of a [Sheet]. */
@Composable
fun SheetItem(label: String, onClick: () -> Unit, tone: ActionTone = ActionTone.Secondary) {
    // The whole row is the button, at least a row tall, and its text is inset by the gutter.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = TypeMetrics.rowHeight)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = TypeMetrics.gutter),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The label uses the colour of the given tone. Danger, for example, is drawn in the
        // theme's danger colour.
        TText(label, style = TypeTheme.type.action, color = tone.color, maxLines = 1)
    }
}

/**
 * The current toast at the bottom of the screen, with its action (e.g. Undo) when it has one.
 * It hides itself after a while; a new message starts the wait again.
 */
@Composable
fun Toast(state: ToastState) {
    // Nothing is drawn without a message. When the message goes away, its LaunchedEffect leaves
    // the composition and the pending timer is cancelled.
    val message = state.message ?: return
    // The effect is keyed on the message id, so a new id cancels the old wait and starts a fresh
    // one. Recomposing with the same message keeps the timer that is already running.
    LaunchedEffect(message.id) {
        // Longer when there is something to tap.
        delay(if (message.action != null) 5_000 else 2_500)
        state.dismiss()
    }
    val colors = TypeTheme.colors
    // imePadding lifts the toast above an open keyboard, and navigationBarsPadding keeps it clear
    // of the system bar.
    Box(
        Modifier.fillMaxSize().navigationBarsPadding().imePadding().padding(horizontal = 16.dp, vertical = 24.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The colours are inverted against the screen: the title colour is the background and
        // paper is the text.
        Row(
            Modifier
                .widthIn(max = 560.dp)
                .background(colors.title, RoundedCornerShape(TypeMetrics.radiusPopup))
                .padding(start = 16.dp, end = 4.dp)
                .heightIn(min = TypeMetrics.touch),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TText(
                message.text,
                Modifier.padding(vertical = 10.dp).padding(end = 12.dp),
                TypeTheme.type.caption,
                colors.paper,
            )
            // Copied into a local val so the null check smart-casts it to String.
            val action = message.action
            if (action != null) {
                Box(
                    Modifier
                        .heightIn(min = TypeMetrics.touch)
                        .clickable(role = Role.Button) {
                            // The toast is dismissed first and the action runs after that.
                            state.dismiss()
                            message.onAction()
                        }
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    TText(action, style = TypeTheme.type.action.copy(fontWeight = FontWeight.Bold), color = colors.paper)
                }
            }
        }
    }
}

// ---- setting rows ----

/** A labelled row; [content] sits at its end. With [onClick] the whole row is tappable. */
@Composable
fun SettingRow(
    label: String,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // The row becomes clickable only when onClick is given. Otherwise Modifier.then adds nothing,
    // and a tap on the row does nothing.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = TypeMetrics.rowHeight)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .bottomHairline()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label takes the width that content leaves. A long label wraps and does not
        // push the content off the row.
        TText(label, Modifier.weight(1f).padding(end = 12.dp), TypeTheme.type.action)
        content()
    }
}

/** The muted value at a [SettingRow]'s end, with a chevron when the row opens something. */
@Composable
fun RowValue(text: String, chevron: Boolean = true, style: TextStyle = TypeTheme.type.action) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An empty text skips the value, so only the chevron shows.
        if (text.isNotEmpty()) TText(text, style = style, color = TypeTheme.colors.inkMuted, maxLines = 1)
        if (chevron) {
            TText("›", Modifier.padding(start = 8.dp), TypeTheme.type.body, TypeTheme.colors.syntax)
        }
    }
}

/** A labelled on/off switch; the whole row toggles. */
@Composable
fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val colors = TypeTheme.colors
    // toggleable on the whole row gives it the switch role and its on/off state. The drawn track
    // and thumb are only decoration.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = TypeMetrics.rowHeight)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .bottomHairline()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TText(label, Modifier.weight(1f).padding(end = 12.dp), TypeTheme.type.action)
        // The track is 44 by 26 dp. The 3 dp padding leaves 38 by 20, so the 20 dp thumb fits the
        // height exactly. The alignment puts the thumb at the end when checked and at the start
        // when not.
        Box(
            Modifier
                .size(width = 44.dp, height = 26.dp)
                .background(if (checked) colors.action else colors.hairline, CircleShape)
                .padding(3.dp),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            Box(Modifier.size(20.dp).background(colors.paper, CircleShape))
        }
    }
}

/** A segmented choice between [options]; the [selected] one is filled. */
@Composable
fun <T> SegmentedText(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    val colors = TypeTheme.colors
    val shape = RoundedCornerShape(TypeMetrics.radiusControl)
    // The 2 dp padding inside the border keeps the filled segment away from the outline.
    Row(
        Modifier
            .border(TypeMetrics.hairline, colors.hairline, shape)
            .padding(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection is decided by equals, so if two options are equal to selected, both are
        // filled.
        options.forEach { option ->
            val on = option == selected
            // The clip comes before the background, so the fill takes the rounded shape.
            // selectable with Role.Tab reports each segment's selected state to accessibility.
            Box(
                Modifier
                    .heightIn(min = 36.dp)
                    .clip(shape)
                    .background(if (on) colors.fill else Color.Transparent)
                    .selectable(selected = on, role = Role.Tab, onClick = { onSelect(option) })
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The selected segment stands out twice, with bold weight and full ink, while the
                // others are muted.
                TText(
                    label(option),
                    style = TypeTheme.type.caption.copy(fontWeight = if (on) FontWeight.Bold else FontWeight.Normal),
                    color = if (on) colors.ink else colors.inkMuted,
                    maxLines = 1,
                )
            }
        }
    }
}

/** − [value] +; [description] names what changes, for the buttons' spoken labels. */
@Composable
fun Stepper(value: String, onMinus: () -> Unit, onPlus: () -> Unit, description: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The glyphs are read aloud as these labels, e.g. "Decrease font size" when description is
        // "font size".
        StepButton("−", "Decrease $description", onMinus)
        // The minimum width keeps the row from shifting as the value changes between short and
        // long strings.
        TText(value, Modifier.widthIn(min = 36.dp).padding(horizontal = 4.dp), TypeTheme.type.action)
        StepButton("+", "Increase $description", onPlus)
    }
}

/**
 * The outer box is the full touch-sized tap target. Only the 32 dp bordered box inside it is
 * drawn.
 */
@Composable
private fun StepButton(glyph: String, label: String, onClick: () -> Unit) {
    val colors = TypeTheme.colors
    Box(
        Modifier
            .size(TypeMetrics.touch)
            .clip(RoundedCornerShape(TypeMetrics.radiusControl))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier.size(32.dp).border(TypeMetrics.hairline, colors.hairline, RoundedCornerShape(TypeMetrics.radiusControl)),
            contentAlignment = Alignment.Center,
        ) {
            TText(glyph, style = TypeTheme.type.body, color = colors.ink)
        }
    }
}

// ---- fields ----

/** A one-line text field over a hairline; [password] hides what is typed. */
@Composable
fun LineField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String? = null,
    password: Boolean = false,
) {
    val colors = TypeTheme.colors
    // password switches both the keyboard type and the dot-masking transformation. The value
    // itself is passed through unchanged.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TypeTheme.type.body.merge(TextStyle(color = colors.ink)),
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Text),
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(colors.cursor),
        decorationBox = { field ->
            Box(
                Modifier.fillMaxWidth().bottomHairline().padding(vertical = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn in the same box as the field and before it. It
                // disappears as soon as the value is not empty.
                if (value.isEmpty() && placeholder != null) {
                    TText(placeholder, style = TypeTheme.type.body, color = colors.syntax, maxLines = 1)
                }
                field()
            }
        },
    )
}

/** The notes list's search box, with a clear button once something is typed. */
@Composable
fun SearchField(query: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val colors = TypeTheme.colors
    // The decoration draws the filled rounded box. The clear button sits outside the weighted text
    // area, so typed text never runs under it.
    BasicTextField(
        value = query,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = TypeTheme.type.action.merge(TextStyle(color = colors.ink)),
        singleLine = true,
        cursorBrush = SolidColor(colors.cursor),
        decorationBox = { field ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = TypeMetrics.touch)
                    .background(colors.fill, RoundedCornerShape(TypeMetrics.radiusControl))
                    .padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The "Search" hint shows only while the query is empty.
                    if (query.isEmpty()) TText("Search", style = TypeTheme.type.action, color = colors.syntax, maxLines = 1)
                    field()
                }
                // The clear button exists only while the query has text. A tap sends an empty
                // string through onChange, so the caller clears its own state.
                if (query.isNotEmpty()) {
                    Box(
                        Modifier
                            .size(TypeMetrics.touch)
                            .clickable(role = Role.Button) { onChange("") }
                            .semantics { contentDescription = "Clear search" },
                        contentAlignment = Alignment.Center,
                    ) {
                        TText("×", style = TypeTheme.type.body, color = colors.inkMuted)
                    }
                }
            }
        },
    )
}

// ---- icons ----

/** Line icons on a 24-unit grid, stroked; TypeIcon tints them. */
object TypeIcons {
    /**
     * Each icon is a lazy property, so it is built once, on its first read, and reused after that.
     */
    val folder: ImageVector by lazy { icon("folder") { folderOutline() } }

    val folderPlus: ImageVector by lazy {
        icon("folderPlus") {
            folderOutline()
            plus(12f, 13.5f)
        }
    }

    val filePlus: ImageVector by lazy {
        icon("filePlus") {
            // The page outline runs from the top at x 14 to the left edge, down, across the
            // bottom, and up to y 8. close() then draws the diagonal back to (14, 3) that cuts the
            // corner.
            moveTo(14f, 3f)
            lineTo(6f, 3f)
            lineTo(6f, 21f)
            lineTo(19f, 21f)
            lineTo(19f, 8f)
            close()
            // The two lines of the folded corner, from (14, 3) down to (14, 8) and across to (19,
            // 8).
            moveTo(14f, 3f)
            lineTo(14f, 8f)
            lineTo(19f, 8f)
            // The plus is centred at (12.5, 14.5), inside the page.
            plus(12.5f, 14.5f)
        }
    }

    val settings: ImageVector by lazy {
        icon("settings") {
            circle(12f, 12f, 3f)
            circle(12f, 12f, 6.5f)
            // Eight teeth around the wheel.
            for (i in 0 until 8) {
                // Tooth i sits at i × 45 degrees and runs from radius 6.5 out to 9. For i = 0 it
                // goes from (18.5, 12) to (21, 12); for i = 2, at 90 degrees, from (12, 18.5) to
                // (12, 21), because y grows downward.
                val a = Math.toRadians(i * 45.0)
                val cos = kotlin.math.cos(a).toFloat()
                val sin = kotlin.math.sin(a).toFloat()
                moveTo(12f + 6.5f * cos, 12f + 6.5f * sin)
                lineTo(12f + 9f * cos, 12f + 9f * sin)
            }
        }
    }

    /**
     * The 24-unit viewport is drawn at 24 dp, so one unit is one dp. Only a black stroke is set,
     * with no fill, and the round caps and joins soften the line ends.
     */
    private fun icon(name: String, draw: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .path(
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                pathBuilder = draw,
            )
            .build()

    private fun PathBuilder.folderOutline() {
        // The folder runs from the left top at (3, 6), along the tab to x 9, down a slant to (11,
        // 8), across to the right edge, down to the bottom at y 19, and closes back up the left
        // side.
        moveTo(3f, 6f)
        lineTo(9f, 6f)
        lineTo(11f, 8f)
        lineTo(21f, 8f)
        lineTo(21f, 19f)
        lineTo(3f, 19f)
        close()
    }

    /**
     * Each arm reaches 3 units from the centre: at (12, 13.5) the vertical runs from y 10.5 to
     * 16.5 and the horizontal from x 9 to 15.
     */
    private fun PathBuilder.plus(x: Float, y: Float) {
        moveTo(x, y - 3f)
        lineTo(x, y + 3f)
        moveTo(x - 3f, y)
        lineTo(x + 3f, y)
    }

    /**
     * The circle is drawn as two half arcs, to the far side and back again. A single arc whose
     * start and end points are the same draws nothing in SVG-style arcs.
     */
    private fun PathBuilder.circle(x: Float, y: Float, r: Float) {
        moveTo(x - r, y)
        arcToRelative(r, r, 0f, true, true, 2 * r, 0f)
        arcToRelative(r, r, 0f, true, true, -2 * r, 0f)
        close()
    }
}
