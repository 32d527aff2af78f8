package app.type.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.type.container
import app.type.data.AppSettings
import app.type.markdown.ComponentInfo
import app.type.notes.NotePagerState
import app.type.ui.design.Sheet
import app.type.ui.design.TypeTheme
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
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
                // Suspends until the note has an id, so a preview requested before the note has
                // one waits for it. The !! only narrows the type, since nulls are already filtered
                // out.
                val id = viewModel.noteId.first { it != null }!!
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
    // Automatic sync is paused while the editor is off screen.
    DisposableEffect(onScreen) {
        // Every pause is paired with one resume, which runs when onScreen changes again or the
        // screen leaves composition.
        if (!onScreen) {
            sync.pauseAutomaticSync()
            onDispose { sync.resumeAutomaticSync() }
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
                            controller.view = this
                            // Held in state as well as in controller so ScrollHelper recomposes
                            // once the view exists.
                            editorView = this
                        }
                    },
                    modifier = Modifier.widthIn(max = 760.dp).fillMaxSize(),
                    update = { view ->
                        view.applySettings(settings, dark, popup)
                        val state = loaded
                        if (state is EditorViewModel.Loaded && view.tag == null) {
                            // Not loaded yet: set up formatting for this note.
                            view.setupFormatting(state.preview, state.realPreview)
                        } else if (state is EditorViewModel.Loaded && view.tag is String) {
                            // Already loaded: relayout without disturbing the text or cursor.
                            view.relayout(state.preview, state.realPreview)
                        }
                    },
                    // The view is gone: drop every reference to it.
                    onRelease = {
                        controller.view = null
                        editorView = null
                    },
                )

                // Scroll helper beside the editor (Settings → Scroll helper controls the side),
                // within the 760dp column.
                val helperSide = side(settings.scrollHelper)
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
        val preparedRegion = viewModel.selection
        // Content under 20,000 characters is prepared inline; anything longer goes to
        // Dispatchers.Default.
        val prepared = if (preparedContent.length < 20_000) view.prepare(preparedContent, preparedRegion) else withContext(
            Dispatchers.Default
        ) { view.prepare(preparedContent, preparedRegion) }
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
