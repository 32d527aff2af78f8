package app.type.editor

import android.util.TypedValue
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.type.data.AppSettings
import app.type.data.sync.SyncManager
import app.type.markdown.CodeHighlighter
import app.type.markdown.ComponentInfo
import app.type.markdown.MdxHighlighter
import app.type.notes.NotePagerState
import app.type.ui.FontSpec
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(
    type: NoteType,
    dark: Boolean,
    initialPath: String?,
    /** Launch the Markdown preview page for the open note (saving first). */
    onPreview: (String?) -> Unit,
    controller: EditorController,
    /** Settings values that belong to the editor. */
    getSettings: () -> AppSettings,
    /** Persist an editor setting chosen from the toolbar. */
    onUpdateSetting: (AppSettings) -> Unit,
    /** Opens the toolbar customization. */
    onCustomizeToolbar: () -> Unit,
    onOpenComponents: () -> Unit,
    pager: NotePagerState,
    sync: SyncManager,
    /** True when this page is the one currently on screen. */
    onScreen: () -> Boolean,
) {
    // Settings are read on each composition, so a change applies only when this screen recomposes.
    val settings = getSettings()
    val context = LocalContext.current

    // Keyed by type.folder, so each note type gets its own view model and pages of different types
    // do not share an open note.
    val viewModel: EditorViewModel = viewModel(key = type.folder)
    LaunchedEffect(type, initialPath) { viewModel.open(type, initialPath) }
    val loaded = viewModel.loaded.collectAsStateWithLifecycle()

    // "Save and preview": saves the note, then opens its preview page.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val requestPreview: () -> Unit = {
        scope.launch {
            // The preview opens only after stageForPreview has returned, and it receives whatever
            // path that gives, which may be null.
            onPreview(viewModel.stageForPreview())
        }
    }

    /** Save now so a fresh edit is never lost. */
    val save: () -> Unit = { viewModel.flush() }

    // Save whenever the screen stops showing (the app was closed, sent to the
    // background or switched off screen).
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is removed on dispose. Without this, a new lifecycle owner or view model would
    // leave the old observer flushing as well.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) viewModel.flush()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Tell the sync service an editor is open only while this page is on screen.
    DisposableEffect(onScreen, sync) {
        // onScreen is read once when the effect starts and once when it is disposed. A change in
        // its answer alone does not rerun this; only a new lambda or sync instance does.
        if (onScreen()) sync.editorOpened()
        onDispose {
            if (onScreen()) sync.editorClosed()
        }
    }

    var moreOpen by remember { mutableStateOf(false) }
    // Set while the component picker is open; the pager leaves swipes alone meanwhile.
    var pickerOpen by remember { mutableStateOf(false) }
    // Runs after every recomposition, so the pager always holds lambdas that use this
    // composition's controller and view model. Swipes are blocked while a sheet is open, text is
    // selected or a selection popup is showing, so a drag there does not turn the page.
    SideEffect {
        pager.setBlockSwipe {
            moreOpen || pickerOpen ||
                controller.view?.let { it.hasSelection() || it.selectionPopup != null } == true
        }
        // Lets the pager save this note before opening its preview.
        pager.setSaveForPreview { viewModel.stageForPreview() }
    }

    var editorView by remember { mutableStateOf<MarkdownEditText?>(null) }

    // ---- the component picker -------------------------------------------
    var components by remember { mutableStateOf<List<ComponentInfo>>(emptyList()) }

    Box(Modifier.fillMaxSize()) {
        // ---------------- the editing surface -------------------------------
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
                    setOnContentChanged { viewModel.onTextChanged(fullText()) }
                    setOnSelectionChangedListener { start, _ -> viewModel.setSelection(start) }
                    setOnPopupAction(controller::onAction)
                    // Toolbar, menu and picker actions act on this view through the controller.
                    controller.view = this
                    editorView = this
                }
            },
            update = { view: MarkdownEditText ->
                val code = loaded.value?.isCode == true
                if (view.codeMode != code) {
                    // The highlighter is swapped only when the mode actually flips, so ordinary
                    // updates keep the current one.
                    view.codeMode = code
                    if (code) view.setHighlighter(CodeHighlighter())
                    else view.setHighlighter(MdxHighlighter())
                }

                // Every editor setting is applied on each pass.
                val spec = FontSpec.of(settings.font).let { body ->
                    if (code && !body.monospaced) FontSpec.of(body.codePartner) else body
                }
                val body = spec.typeface(view.context)
                if (view.typeface != body) view.typeface = body
                view.setTheme(if (dark) EditorColors.dark else EditorColors.light, spec.codeTypeface(view.context))
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.fontSize)
                view.setLineSpacing(0f, settings.lineSpacing)
                view.setListContinuation(settings.listContinuation)
                view.setPopupActions(settings.editorPopupActions)
                view.setSpellCheck(settings.spellCheck)

                // Pad the sides for the scroll helper. See helperMargins().
                val side = side(settings.scrollHelper)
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
            },
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .imePadding(),
        )

        // ---------------- the floating menu ---------------------------------
        FloatingHelper(
            menuActions = settings.helperActions,
            controller = controller,
            position = settings.helperPosition,
            scale = settings.helperScale,
            opacity = settings.helperOpacity,
            size = settings.helperSize,
            scroll = settings.scrollHelper,
            onSave = { save() },
            onPreview = { requestPreview() },
            onComponents = {
                if (settings.pickerMode == PickerMode.BROWSE) components = ComponentRegistry.components(context)
                pickerOpen = true
            },
            onOther = { pickerOpen = true; onOpenComponents() },
            onEdited = { viewModel.onTextChanged(it) },
        )
    }

    // ---------------- toolbar overflow: every action ------------------------
    if (moreOpen) {
        // skipPartiallyExpanded opens the sheet straight to full height.
        ModalBottomSheet(
            onDismissRequest = { moreOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // Each action closes the sheet after it runs.
            val runAction: (EditorAction) -> Unit = { action ->
                controller.onAction(action)
                moreOpen = false
            }
            val customize: () -> Unit = {
                moreOpen = false
                onCustomizeToolbar()
            }
            AllTools(settings.editorToolbarActions, runAction, customize)
        }
    }

    // ---------------- component catalogue ---------------------------------------
    if (pickerOpen) {
        ModalBottomSheet(
            onDismissRequest = { pickerOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // The sheet is closed before inserting, which also clears pickerOpen so swiping is
            // allowed again.
            val pick: (ComponentInfo) -> Unit = { component ->
                pickerOpen = false
                controller.insertComponent(component)
            }
            val other: () -> Unit = {
                pickerOpen = false
                controller.insertGenericComponent()
            }
            ComponentPicker(components, pick, other)
        }
    }
}
