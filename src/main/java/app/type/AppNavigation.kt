/*
 * Builds the app's navigation host over the back stack by collecting the repository, publisher and
 * sync flows into state and mapping each route key to its screen. The Notes and FolderRoute
 * entries share one pager state and the same writing and preview lambdas, so a note opened from
 * either menu lands in the same pager. Each editor view model lives in a store picked by the
 * session's nonce. Export and publish don't call into the preview directly: they set flags on the
 * pager and then open the note, and the preview page reads those flags and clears them through
 * onExportHandled.
 */
package app.type

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay
import app.type.data.AppSettings
import app.type.data.sync.SyncStatus
import app.type.editor.EditorScreen
import app.type.editor.EditorViewModel
import app.type.editor.side
import app.type.navigation.FolderRoute
import app.type.navigation.FontSettings
import app.type.navigation.Licenses
import app.type.navigation.Notes
import app.type.navigation.PublishRoute
import app.type.navigation.Settings
import app.type.navigation.SyncRoute
import app.type.navigation.ToolbarSettings
import app.type.notes.FolderScreen
import app.type.notes.NotePager
import app.type.notes.NoteSession
import app.type.notes.NotesScreen
import app.type.notes.Publishing
import app.type.notes.SessionStores
import app.type.notes.rememberNotePagerState
import app.type.preview.PreviewScreen
import app.type.preview.PublishRequest
import app.type.settings.FontScreen
import app.type.settings.LicensesScreen
import app.type.settings.PublishScreen
import app.type.settings.SettingsScreen
import app.type.settings.SyncScreen
import app.type.settings.ToolbarSettingsScreen
import kotlinx.coroutines.launch

/**
 * The app's screens over [backStack]. The notes list and a folder are the menu page of one pager
 * whose other pages write and preview the open note.
 */
@Composable
fun AppNavigation(backStack: NavBackStack<NavKey>, settings: AppSettings, dark: Boolean, initialSession: NoteSession) {
    // Kept as a value because restoreIntroduction in the Settings entry needs it, as well as the
    // container lookup below.
    val context = LocalContext.current
    val container = context.container
    val repo = container.notes
    val scope = rememberCoroutineScope()
    // Opens on the list unless there is a note to show: the last one, or shared text.
    val pager = rememberNotePagerState(
        initialSession, if (initialSession.openLast || initialSession.sharedText != null) 1 else 0,
    )
    // Obtained with no explicit owner, so it comes from the current LocalViewModelStoreOwner and
    // outlives recomposition; the editor stores it hands out last as long as it does.
    val stores: SessionStores = viewModel()
    // Restarts whenever the session nonce changes and passes the current one, or null when no
    // session is open, so stores can keep just the session now shown.
    LaunchedEffect(pager.session?.nonce) { stores.retainOnly(pager.session?.nonce) }

    // Each list starts empty and fills on the flow's first emission, so screens briefly see no
    // notes or folders.
    val rootNotes by repo.rootNotes.collectAsStateWithLifecycle(emptyList())
    val allFiles by repo.notes.collectAsStateWithLifecycle(emptyList())
    val folders by repo.folders.collectAsStateWithLifecycle(emptyList())
    // These three are read without an initial value, which collectAsStateWithLifecycle allows only
    // for a StateFlow.
    val pages by container.publisher.pages.collectAsStateWithLifecycle()
    val site by container.publisher.site.collectAsStateWithLifecycle()
    val syncStatus by container.sync.status.collectAsStateWithLifecycle()

    // removeLastOrNull does nothing on an empty stack instead of throwing.
    val pop: () -> Unit = { backStack.removeLastOrNull() }
    // Launched in this composable's scope, so an open still pending when AppNavigation leaves
    // composition is cancelled.
    val preview: (Long) -> Unit = { id -> scope.launch { pager.openNoteById(id) } }
    // The flag is set before the note opens, so the preview page already sees exportRequested as
    // true when it composes for that note.
    val exportHtml: (Long) -> Unit = { id -> pager.exportHtmlRequested = true; preview(id) }
    // Publishing sets the request and the export flag before opening the note, which the preview
    // page then handles together and clears through onExportHandled.
    val publishing = Publishing(
        pages = pages,
        onPublish = { id, access, newLink ->
            pager.publishRequest = PublishRequest(access, newLink)
            pager.exportHtmlRequested = true
            scope.launch { openPublishedNote(pager, id) }
        },
        onUnpublish = { uid -> scope.launch { unpublishQuietly(container, uid) } },
    )

    // The view model is keyed to the store for this session's nonce: a new nonce gets a fresh
    // editor, and the same nonce gets back the model it already has.
    val writing: @Composable (NoteSession) -> Unit = { session ->
        val viewModel: EditorViewModel = viewModel(
            viewModelStoreOwner = stores.owner(session.nonce),
            factory = viewModelFactory {
                // The initializer runs only when that store has no EditorViewModel yet, so later
                // changes to the session's fields don't reach a model that already exists.
                initializer {
                    // Given the container's long-lived appScope rather than this composable's
                    // scope.
                    EditorViewModel(container.notes, container.appScope, session.noteId, session.openLast, session.sharedText)
                }
            },
        )
        EditorScreen(
            viewModel, settings, dark,
            onPreview = preview,
            onCustomizeToolbar = { backStack.add(ToolbarSettings(false)) },
            pager = pager,
        )
    }
    // The pager's previewId takes priority over the session's note; with neither set, the page
    // draws nothing.
    val previewPage: @Composable (NoteSession) -> Unit = { session ->
        val id = pager.previewId ?: session.noteId
        if (id != null) PreviewScreen(
            noteId = id, repo = repo, dark = dark,
            allowNetwork = settings.previewNetwork,
            keepLineBreaks = settings.previewLineBreaks,
            font = settings.previewFont,
            revision = pager.previewRevision,
            exportRequested = pager.exportHtmlRequested,
            publishRequest = pager.publishRequest,
            publisher = container.publisher,
            helper = settings.scrollHelper.side(),
            onScreen = pager.page == 2,
            onExportHandled = { pager.exportHtmlRequested = false; pager.publishRequest = null },
        )
    }

    // Any key that has no entry below is shown by UnknownScreenFallback, and system back pops the
    // top key.
    NavDisplay(
        backStack = backStack,
        onBack = { pop() },
        entryProvider = entryProvider(fallback = UnknownScreenFallback) {
            // Every entry passes AppNavigationEntryKey, so content keys come from the library's
            // defaultContentKey.
            entry<Notes>(clazzContentKey = AppNavigationEntryKey) {
                // The notes list is the pager's menu page; opening a note goes through
                // openNoteWithContainer, which reads the note first so code files open for
                // writing.
                NotePager(pager, menu = {
                    NotesScreen(
                        notes = rootNotes, allFiles = allFiles, folders = folders, repo = repo,
                        onOpen = { id -> scope.launch { pager.openNoteWithContainer(container, id) } },
                        onOpenFolder = { id -> backStack.add(FolderRoute(id)) },
                        onNew = { scope.launch { pager.openNewNote() } },
                        onSettings = { backStack.add(Settings) },
                        onPreview = preview,
                        files = container.files,
                        onExportHtml = exportHtml,
                        publishing = publishing,
                        onDeleted = pager.closeNoteIfRef(),
                        openNoteId = pager.session?.noteId,
                    )
                }, writing = writing, preview = previewPage)
            }
            // The folder stays null until the first emission, and again if its row disappears, so
            // FolderScreen must accept a missing folder.
            entry<FolderRoute>(clazzContentKey = AppNavigationEntryKey) { route ->
                val folder by repo.observeFolder(route.folderId).collectAsStateWithLifecycle(null)
                // Flows are keyed by route.folderId, so a second FolderRoute on the stack observes
                // its own folder.
                val files by repo.filesIn(route.folderId).collectAsStateWithLifecycle(emptyList())
                // Unlike the Notes entry, a right swipe on the folder menu pops back to the
                // previous key.
                NotePager(pager, menu = {
                    FolderScreen(
                        folder = folder, files = files, folders = folders, repo = repo, io = container.files,
                        onBack = pop,
                        onOpen = { id -> scope.launch { pager.openNoteWithContainer(container, id) } },
                        onPreview = preview,
                        onExportHtml = exportHtml,
                        publishing = publishing,
                        onDeleted = pager.closeNoteIfRef(),
                        openNoteId = pager.session?.noteId,
                    )
                }, writing = writing, preview = previewPage, onSwipeRightFromMenu = pop)
            }
            // The sync and publish labels are worked out here from the collected state, so they
            // update while Settings is open.
            entry<Settings>(clazzContentKey = AppNavigationEntryKey) {
                SettingsScreen(
                    settings, container.settings, onBack = pop,
                    onEditToolbar = { popup -> backStack.add(ToolbarSettings(popup)) },
                    onFont = { p -> backStack.add(FontSettings(p)) },
                    onLicenses = { backStack.add(Licenses) },
                    files = container.files,
                    onSync = { backStack.add(SyncRoute) },
                    syncLabel = when (syncStatus) {
                        // Exhaustive over the four statuses: Off and Syncing are matched as
                        // values, while Failed and Idle are matched by type.
                        SyncStatus.Off -> "Off"
                        SyncStatus.Syncing -> "Syncing"
                        is SyncStatus.Failed -> "Failed"
                        is SyncStatus.Idle -> "On"
                    },
                    onRestoreIntro = { scope.launch { context.restoreIntroduction(container) } },
                    onPublishing = { backStack.add(PublishRoute) },
                    publishLabel = if (site != null) "On" else "Off",
                    appScope = container.appScope,
                )
            }
            // route.preview picks which font setting is edited and is passed on too, so the screen
            // saves to the matching setting.
            entry<FontSettings>(clazzContentKey = AppNavigationEntryKey) { route ->
                FontScreen(if (route.preview) settings.previewFont else settings.font, container.settings, pop, route.preview)
            }
            // route.popup comes from the Settings callback, or is false when the editor asks to
            // customize the toolbar.
            entry<ToolbarSettings>(clazzContentKey = AppNavigationEntryKey) { route ->
                ToolbarSettingsScreen(route.popup, settings, container.settings, pop)
            }
            // These three screens take only their data source and a back callback.
            entry<Licenses>(clazzContentKey = AppNavigationEntryKey) { LicensesScreen(pop) }
            entry<SyncRoute>(clazzContentKey = AppNavigationEntryKey) { SyncScreen(container.sync, pop) }
            entry<PublishRoute>(clazzContentKey = AppNavigationEntryKey) { PublishScreen(container.publisher, pop) }
        },
    )
}
