package app.type.editor

import android.util.TypedValue
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.type.container
import app.type.data.AppSettings
import app.type.data.NotesRepository
import app.type.markdown.CodeHighlighter
import app.type.markdown.ComponentInfo
import app.type.markdown.JsxComponents
import app.type.markdown.MdxHighlighter
import app.type.notes.NotePagerState
import app.type.notes.excludeFromPageSwipe
import app.type.ui.FontSpec
import app.type.ui.design.ActionTone
import app.type.ui.design.Hairline
import app.type.ui.design.Sheet
import app.type.ui.design.TText
import app.type.ui.design.TextAction
import app.type.ui.design.TypeFonts
import app.type.ui.design.TypeTheme
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only the tag's type is checked; any String marks the view as loaded.
 */
private const val LOADED = "loaded"

/**
 * The markdown editor with its toolbar, scroll helper, component picker and toolbar sheet.
 * [pager], when given, receives this editor's hooks and decides whether the editor counts as on screen.
 */
@Composable
fun EditorScreen(
    viewModel: EditorViewModel,
    settings: AppSettings,
    dark: Boolean,
    onPreview: (Long) -> Unit = {},
    onCustomizeToolbar: () -> Unit = {},
    pager: NotePagerState? = null,
) {
    val loaded by viewModel.loaded.collectAsStateWithLifecycle()

    val controller = remember { EditorController() }
    val scope = rememberCoroutineScope()
    controller.onPreview = remember(scope, pager, viewModel, onPreview) {
        {
            // Flush first so the preview reflects the latest edits.
            viewModel.flush()
            scope.launch {
                // Saves now and takes the note's id; a blank draft has none, so nothing opens.
                val id = viewModel.saveNow() ?: return@launch
                if (pager != null) pager.preview(id) else onPreview(id)
            }
            // Returning Unit keeps this lambda from returning the launched Job.
            Unit
        }
    }

    // The toolbar layout is a setting (EditorAction.DEFAULT_TOOLBAR until you change it); the
    // keyboard-accessory popup has its own setting (EditorAction.DEFAULT_POPUP by default).
    val toolbar = remember(settings.bottomToolbar) {
        settings.bottomToolbar?.let { EditorAction.fromIds(it) } ?: EditorAction.DEFAULT_TOOLBAR
    }
    val popup = remember(settings.popupToolbar) {
        settings.popupToolbar?.let { EditorAction.fromIds(it) } ?: EditorAction.DEFAULT_POPUP
    }

    val lifecycle = LocalLifecycleOwner.current
    DisposableEffect(lifecycle) {
        // Flush edits whenever the screen is left for the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                viewModel.flush()
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        // Also flushes when the screen leaves composition or the lifecycle owner changes, not only
        // on ON_STOP.
        onDispose {
            lifecycle.lifecycle.removeObserver(observer)
            viewModel.flush()
        }
    }

    // The editor counts as on screen while the pager position is within one page of it (position 1).
    val onScreen by remember(pager) {
        // Pager position 1 is this editor. For example, 0.5 gives 0.5 and counts as on screen, but
        // 0.0005 gives 0.9995 and 2.0 gives 1.0, so both are off. derivedStateOf recomposes
        // readers only when the boolean flips.
        derivedStateOf { pager == null || abs(pager.position.value - 1f) < 0.999f }
    }
    val sync = LocalContext.current.container.sync
    // Automatic sync is held back while the editor is on screen.
    DisposableEffect(onScreen) {
        // Every open is paired with one close, which runs when onScreen changes again or the
        // screen leaves composition.
        if (onScreen) {
            sync.editorOpened()
            onDispose { sync.editorClosed() }
        } else {
            onDispose { }
        }
    }

    var moreOpen by remember { mutableStateOf(false) }
    // The live MarkdownEditText, so the scroll helper can drive it.
    var editorView by remember { mutableStateOf<MarkdownEditText?>(null) }
    // The "Insert component" picker; its list is loaded when the sheet opens.
    var pickerOpen by remember { mutableStateOf(false) }
    var components by remember { mutableStateOf<List<ComponentInfo>?>(null) }
    val componentsRepo = LocalContext.current.container.notes
    controller.onPickComponent = {
        pickerOpen = true
    }
    // The list reloads each time the picker opens. It is null until the first load, and a reopened
    // picker shows the previous list until the new one arrives.
    LaunchedEffect(pickerOpen) {
        if (pickerOpen) components = componentCatalog(componentsRepo, loaded?.folderId)
    }

    // Hand this editor's controls to the pager.
    if (pager != null) {
        // Runs after each committed composition, so the pager always holds the latest controller,
        // view model and preview lambda.
        SideEffect {
            pager.scope = EditorScope(controller, viewModel)
            pager.onPreview = controller.onPreview
            // Swipes are blocked while a sheet is open, text is selected or a selection popup is
            // showing, so a drag there does not turn the page.
            pager.blockSwipe = {
                moreOpen || pickerOpen ||
                    controller.view?.let { it.hasSelection() || it.selectionPopup != null } == true
            }
            // Lets the pager save this note before opening its preview.
            pager.saveForPreview = { viewModel.saveNow() }
        }
        // A blank draft takes its id once its first text is saved.
        LaunchedEffect(viewModel, pager) {
            viewModel.noteId.collect { id -> if (id != null) pager.saved(id) }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(TypeTheme.colors.paper)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                // update runs on every recomposition, so settings and popup are reapplied each
                // time. The tag decides between first-time formatting and relayout.
                AndroidView(
                    factory = { ctx ->
                        MarkdownEditText(ctx).apply {
                            // Padding is given in dp and converted to px. At density 2.0 it becomes 48,
                            // 40, 48 and 32 px.
                            val density = ctx.resources.displayMetrics.density
                            setPadding(
                                (24 * density).toInt(), (20 * density).toInt(),
                                (24 * density).toInt(), (16 * density).toInt(),
                            )
                            onContentChanged = { viewModel.onTextChanged(fullText()) }
                            onSelectionChangedListener = { start, _ -> viewModel.selection = start }
                            onPopupAction = controller::perform
                            controller.view = this
                            // Held in state as well as in controller so ScrollHelper recomposes
                            // once the view exists.
                            editorView = this
                        }
                    },
                    modifier = Modifier.widthIn(max = 760.dp).fillMaxSize(),
                    update = { view ->
                        val state = loaded
                        if (state is EditorViewModel.Loaded && view.tag == null) {
                            // Not loaded yet: set up formatting for this note.
                            view.setupFormatting(state.isCode)
                        } else if (state is EditorViewModel.Loaded && view.tag is String) {
                            // Already loaded: relayout without disturbing the text or cursor.
                            view.relayout(state.isCode)
                        }
                        // After the formatting, so the font and spell check follow code mode.
                        view.applySettings(settings, dark, popup)
                    },
                    // The view is gone: drop every reference to it.
                    onRelease = {
                        controller.view = null
                        editorView = null
                    },
                )

                // Scroll helper beside the editor (Settings → Scroll helper controls the side),
                // within the 760dp column.
                val helperSide = settings.scrollHelper.side()
                // A null side means the scroll helper is hidden.
                if (helperSide != null) ScrollHelper(editorView, helperSide, Modifier.widthIn(max = 760.dp).fillMaxSize())
            }
            if (settings.showToolbar) {
                EditorToolbar(toolbar, settings.toolbarRows, controller::perform, onMore = { moreOpen = true })
            }
        }
        Sheet(pickerOpen, onClose = { pickerOpen = false }) {
            InsertComponentSheet(
                items = components,
                onPick = {
                    pickerOpen = false
                    controller.insertComponent(it)
                },
                onOther = {
                    pickerOpen = false
                    controller.insertGenericComponent()
                },
            )
        }
        Sheet(moreOpen, onClose = { moreOpen = false }) {
            ToolbarSheet(toolbar, controller, onCustomize = onCustomizeToolbar) { moreOpen = false }
        }
    }

    // Once the editor leaves the screen, drop input focus (which hides the keyboard) and flush edits.
    LaunchedEffect(onScreen) {
        if (!onScreen) {
            controller.view?.clearFocus()
            viewModel.flush()
        }
    }

    // Load the note into the view once, when both the note and the view exist.
    LaunchedEffect(loaded) {
        val state = loaded ?: return@LaunchedEffect
        val view = controller.view ?: return@LaunchedEffect
        // A non-null tag means this view already holds the note. The update block then relayouts
        // instead of setting up formatting.
        if (view.tag != null) return@LaunchedEffect

        // Long notes are prepared off the main thread.
        val preparedContent = viewModel.current
        // Content and selection are snapshotted before preparing so the comparison below can
        // detect edits made while preparing.
        val preparedSelection = viewModel.selection
        // Content under 20,000 characters is prepared inline; anything longer goes to
        // Dispatchers.Default.
        val prepared = if (preparedContent.length < 20_000) view.prepare(preparedContent, preparedSelection) else withContext(
            Dispatchers.Default
        ) { view.prepare(preparedContent, preparedSelection) }
        // Apply only if this same view is still current and hasn't been set up meanwhile.
        if (view.tag != null || controller.view !== view) return@LaunchedEffect
        // The prepared text is used only if the note didn't change while it was prepared.
        if (viewModel.current == preparedContent) {
            // The current selection is applied, not the snapshot, in case the cursor moved during
            // preparation.
            view.load(prepared, viewModel.selection)
        } else {
            // The note changed while preparing, so the stale prepared result is dropped and the
            // raw current text is loaded.
            view.load(viewModel.current, viewModel.selection)
        }
        view.tag = LOADED // the tag gates one-time setup
    }
}

/**
 * First-time formatting for a note: code notes get code mode and the code highlighter, other notes
 * the MDX highlighter.
 */
internal fun MarkdownEditText.setupFormatting(code: Boolean) {
    codeMode = code
    highlighter = if (code) CodeHighlighter() else MdxHighlighter()
}

/** Reformats for [code] without touching the text or the cursor. */
internal fun MarkdownEditText.relayout(code: Boolean) {
    val view = this
    if (view.codeMode != code) {
        // The highlighter is swapped only when the mode actually flips, so ordinary
        // updates keep the current one.
        view.codeMode = code
        if (code) view.highlighter = CodeHighlighter()
        else view.highlighter = MdxHighlighter()
    }
}

/** Applies the editor settings: font, theme, size, spacing, continuation, popup, spell check and
 *  the side padding for the scroll helper. */
internal fun MarkdownEditText.applySettings(settings: AppSettings, dark: Boolean, popup: List<EditorAction>) {
    val view = this
    val code = view.codeMode
    // Every editor setting is applied on each pass.
    val spec = FontSpec.of(settings.font).let { body ->
        if (code && !body.monospaced) FontSpec.of(body.codePartner) else body
    }
    val body = spec.typeface(view.context)
    if (view.typeface != body) view.typeface = body
    view.setTheme(if (dark) EditorColors.Dark else EditorColors.Light, spec.codeTypeface(view.context))
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.fontSize)
    view.setLineSpacing(0f, settings.lineSpacing)
    view.listContinuation = settings.listContinuation
    view.popupActions = popup
    view.setSpellCheck(settings.spellCheck)

    // Pad the sides for the scroll helper. See helperMargins().
    val side = settings.scrollHelper.side()
    val (marginLeft, marginRight) = helperMargins(side)
    val density = view.resources.displayMetrics.density
    val leftPx = (marginLeft * density).toInt()
    val rightPx = (marginRight * density).toInt()
    if (view.paddingLeft != leftPx || view.paddingRight != rightPx) {
        // Only the sides are replaced, and only when they differ, so each pass does
        // not trigger another layout. Top and bottom keep the factory values. At
        // density 2.75, a 40 dp margin gives 110 px.
        view.setPadding(
            leftPx, view.paddingTop,
            rightPx, view.paddingBottom,
        )
    }
}

/** The "Insert component" sheet: the component picker, closed before each insert. */
@Composable
private fun InsertComponentSheet(
    items: List<ComponentInfo>?,
    onPick: (ComponentInfo) -> Unit,
    onOther: () -> Unit,
) {
    // The caller closes the sheet before inserting, which also clears pickerOpen so swiping is
    // allowed again.
    ComponentPicker(items, onPick, onOther)
}

/** The More tools sheet: every action, closing the sheet before an action runs or Customize opens. */
@Composable
private fun ToolbarSheet(
    inToolbar: List<EditorAction>,
    controller: EditorController,
    onCustomize: () -> Unit,
    onClose: () -> Unit,
) {
    // Each action closes the sheet before it runs.
    val runAction: (EditorAction) -> Unit = { action ->
        onClose()
        controller.perform(action)
    }
    val customize: () -> Unit = {
        onClose()
        onCustomize()
    }
    AllTools(inToolbar, runAction, customize)
}

// ── Tool row ────────────────────────────────────────────────────────────────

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
        else -> LazyColumn(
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
        for (index in toolRows.indices) {
            val rowActions = toolRows[index]
            Row(
                Modifier.fillMaxWidth().height(46.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the tools the width left over after the "⋯" button.
                ToolRow(actions = rowActions, onAction = onAction, modifier = Modifier.weight(1f))
                // "⋯" sits at the end of the bottom row.
                if (index == toolRows.lastIndex) {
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

/**
 * Per-glyph styling for the editing icons:
 * bold is rendered heavy, italic leans, strikethrough sits struck — all in Quattro.
 */
@Composable
fun glyphStyle(action: EditorAction): TextStyle {
    // 15sp reaches only the else branch; every listed action sets its own size.
    val base = TypeTheme.type.action.copy(fontSize = 15.sp, fontFamily = TypeFonts.Quattro)
    return when (action) {
        EditorAction.BOLD -> base.copy(fontWeight = FontWeight.Bold, fontSize = 17.sp)
        EditorAction.ITALIC -> base.copy(fontStyle = FontStyle.Italic, fontWeight = FontWeight.Medium, fontSize = 17.sp)
        EditorAction.STRIKE -> base.copy(textDecoration = TextDecoration.LineThrough, fontSize = 17.sp)
        EditorAction.HEADING -> base.copy(fontWeight = FontWeight.Bold, fontSize = 18.sp)
        EditorAction.UNDO, EditorAction.REDO -> base.copy(fontSize = 19.sp)
        EditorAction.INDENT, EditorAction.OUTDENT -> base.copy(fontSize = 19.sp)
        EditorAction.HIDE_KEYBOARD -> base.copy(fontSize = 19.sp)
        else -> base
    }
}

// Collects the components exported by the shared components folder and by the note's own folder,
// keeping the first component of each name.
private suspend fun componentCatalog(
    repo: NotesRepository,
    noteFolderId: Long?,
): List<ComponentInfo> {
    val out = mutableListOf<ComponentInfo>()
    repo.componentsFolder()?.let { components ->
        repo.folderFiles(components.id).forEach { n ->
            if (n.isCode) out += JsxComponents.exports(n.fileName!!, n.content, "components", shared = true)
        }
    }
    // With no folder id, or no folder found, only shared components are returned.
    val folder = noteFolderId?.let { repo.folder(it) }
    // A folder flagged as components is not scanned again with shared = false.
    if (folder != null && !folder.isComponents) {
        repo.folderFiles(folder.id).forEach { n ->
            if (n.isCode) out += JsxComponents.exports(n.fileName!!, n.content, folder.name, shared = false)
        }
    }
    // distinctBy keeps the first entry per name, and the shared folder is read first, so its
    // components win over same-named ones in the note's folder.
    return out.distinctBy { it.name }
}
