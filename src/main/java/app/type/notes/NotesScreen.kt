/*
 * Shows the main list, which switches on the search text: a blank query lists folders and then the
 * `notes` parameter, while any other query lists matching entries from `allFiles` with hit counts.
 * Tapping a row's more button stores that row as the screen-level `target` and opens a single
 * shared sheet, whose items depend on the kind of target. Most sheet items close the sheet first,
 * then call a callback, set a state that brings up a dialog or a document picker, or launch a
 * repository task in the composition's coroutine scope. A picker or dialog reads the note or
 * folder that was stored before it launched, and clears that store when it returns. Every task
 * reports into one remembered toast, which is drawn last in the root Box.
 */
package app.type.notes

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.type.data.Folder
import app.type.data.FolderSummary
import app.type.data.Note
import app.type.data.NotesRepository
import app.type.files.MdxFiles
import app.type.markdown.NoteFiles
import app.type.markdown.SearchMatches
import app.type.ui.design.ActionTone
import app.type.ui.design.SearchField
import app.type.ui.design.Sheet
import app.type.ui.design.SheetItem
import app.type.ui.design.TText
import app.type.ui.design.Toast
import app.type.ui.design.ToastState
import app.type.ui.design.TypeIcon
import app.type.ui.design.TypeIcons
import app.type.ui.design.TypeMetrics
import app.type.ui.design.TypeTheme

import kotlinx.coroutines.launch

/**
 * The main list: a search field, the folders, then the notes, with one
 * shared sheet of actions for the selected row.
 *
 * The screen also hosts the dialogs the sheet raises — rename, publish,
 * folder rename, new folder — plus the save-as / export document launchers
 * and the one toast they report into.
 */
@Composable
fun NotesScreen(
    notes: List<Note>,
    allFiles: List<Note>,
    folders: List<FolderSummary>,
    repo: NotesRepository,
    onOpen: (Long) -> Unit,
    onOpenFolder: (Long) -> Unit,
    onNew: () -> Unit,
    onSettings: () -> Unit,
    onPreview: (Long) -> Unit = {},
    files: MdxFiles? = null,
    onExportHtml: ((Long) -> Unit)? = null,
    publishing: Publishing? = null,
    onDeleted: (Long) -> Unit = {},
    /** The note open in the editor, if any. */
    openNoteId: Long? = null,
    /** Seeds the search field. */
    initialQuery: String = "",
) {
    // Needed by copyText and share in the sheet actions.
    val context = LocalContext.current
    // Tasks launched here are tied to this composition, so they are cancelled if the screen leaves
    // it.
    val scope = rememberCoroutineScope()
    // Remembered so the same toast state survives recomposition. It is passed into every task so
    // that they all report into the one Toast composed at the end of the Box.
    val toast = remember { ToastState() }
    val c = TypeTheme.colors

    // Type to filter; a blank query shows the full list.
    var query by rememberSaveable { mutableStateOf(initialQuery) }

    // The open row and the open sheet are screen-level, so ONE sheet serves
    // every row instead of each row composing its own.
    var target by remember { mutableStateOf<Target?>(null) }
    // Kept apart from target on purpose: close() only clears this flag, so target still holds its
    // value after the sheet hides. The new-folder dialog depends on that to find the note being
    // moved.
    var sheetOpen by remember { mutableStateOf(false) }

    // A non-null value shows the edit-title dialog; clearing it hides the dialog.
    var renaming by remember { mutableStateOf<Note?>(null) }
    // A non-null value shows the publish dialog, but only while publishing is also non-null.
    var publishingNote by remember { mutableStateOf<Note?>(null) }
    // The MutableState object is kept here as well as the delegated var below, because
    // commitFolderRename receives the state itself and can write to it from its coroutine.
    val renamingFolderState = remember { mutableStateOf<Folder?>(null) }
    // Reads and writes the same state as renamingFolderState, so composition and the coroutine
    // agree on it.
    var renamingFolder by renamingFolderState
    /** The error the folder-rename dialog shows (null shows none). */
    val renameErrorState = remember { mutableStateOf<String?>(null) }
    // Delegates to renameErrorState, which is also handed to commitFolderRename, so an error set
    // there appears in the open dialog.
    var renameError by renameErrorState

    /** Naming a brand-new folder. */
    var creatingFolder by remember { mutableStateOf(false) }

    // Save-as target, consumed when the picker returns.
    var exportingNote by remember { mutableStateOf<Note?>(null) }
    // Holds the folder id while the directory picker is open.
    var exportingFolder by remember { mutableStateOf<Long?>(null) }

    // This does not reset target. Both the move-to-new-folder flow and the selected-row highlights
    // read target after a close.
    fun close() {
        sheetOpen = false
    }

    // Save one note as a file through the system picker.
    val saveAs = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val note = exportingNote
        // Cleared before the null check, so a cancelled picker (a null uri) also drops the stored
        // note.
        exportingNote = null
        if (uri != null && note != null) {
            // Nothing is exported when files is null, and the Export item is only offered when
            // files is non-null.
            files?.let { f -> scope.launch { exportNote(toast, f, uri, note) } }
        }
    }

    // Export folder → a device directory picker.
    val folderExport = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { tree ->
        val id = exportingFolder
        // Cleared on every result, including a cancelled picker, so a stale id cannot leak into
        // the next export.
        exportingFolder = null
        if (tree != null && id != null) {
            // The export runs off the callback in the screen scope and reports through the shared
            // toast.
            files?.let { f -> scope.launch { exportFolderAndReport(toast, f, tree, id) } }
        }
    }

    // An id-to-label map, rebuilt only when the folders list changes. Search rows use it to name
    // the folder each hit lives in.
    val folderNames = remember(folders) {
        folders.associate { it.folder.id to folderLabel(it.folder) }
    }

    // Decides the mode: any non-whitespace text switches the list to results and hides the
    // floating menu.
    val searching = query.isNotBlank()
    // Recomputed only when the query or allFiles changes. Results keep the order of allFiles, and
    // notes with zero hits are dropped.
    val results = remember(query, allFiles) {
        // Trimmed, so surrounding spaces never change what matches. A whitespace-only query gives
        // no results, which agrees with searching being false.
        val needle = query.trim()
        // Hits add up across the content, the custom title and the file name. For example, 2 hits
        // in the content plus 1 in the file name gives 3, and a missing title or name adds 0.
        if (needle.isEmpty()) emptyList() else allFiles.mapNotNull { note ->
            val hits = SearchMatches.count(note.content, needle) +
                (note.customTitle?.let { SearchMatches.count(it, needle) } ?: 0) +
                (note.fileName?.let { SearchMatches.count(it, needle) } ?: 0)
            if (hits > 0) note to hits else null
        }
    }

    // The folder holding the open note; null when no note is open or it is
    // unfiled.
    val openFolderId = remember(allFiles, openNoteId) {
        // Drives the open highlight on the folder row that contains the note shown in the editor.
        allFiles.firstOrNull { it.id == openNoteId }?.folderId
    }

    // Stacks the list column, the floating menu, the sheet and the toast, in that drawing order.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(c.paper),
        contentAlignment = Alignment.TopStart,
    ) {
        // imePadding here keeps the list above the keyboard while typing in the search field.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding()
                .padding(horizontal = TypeMetrics.gutter),
        ) {
            // Each change to the query recomposes the list, switching mode and recomputing
            // results.
            SearchField(
                query,
                { query = it },
                Modifier.padding(top = 16.dp),
            )

        // One LazyColumn serves both modes, so only the items inside it change between search and
        // browse.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            // Room under the last rows for the floating action menu.
            contentPadding = PaddingValues(bottom = 120.dp),
        ) {

        // Search mode shows only results. The folders and notes parameters are not shown in this
        // branch.
        if (searching) {
            if (results.isEmpty()) {
                // Wraps the trimmed query in curly quotes.
                item { Empty("Nothing matches \u201c${query.trim()}\u201d.") }
            } else {
                item {
                    // Sums hits across all notes. For example, notes with 3 and 1 hits give 4 here
                    // and results.size is 2, so the line reads "4 matches · 2 notes".
                    val total = results.sumOf { it.second }
                    val matches = if (total == 1) "1 match" else "$total matches"
                    val notesLabel = if (results.size == 1) "1 note" else "${results.size} notes"
                    TText(
                        text = "$matches \u00b7 $notesLabel",
                        modifier = Modifier.padding(start = 4.dp, top = 14.dp, bottom = 4.dp),
                        style = TypeTheme.type.caption.copy(fontSize = 13.sp),
                        color = c.soft,
                    )
                }
            }
            // The "r" prefix keeps these keys apart from the "n"-prefixed keys in browse mode and
            // from the "folders" key.
            items(results, key = { "r${it.first.id}" }) { (note, hits) ->
                NoteRow(
                    note = note,
                    folder = note.folderId?.let { folderNames[it] },
                    query = query,
                    published = publishing?.pageOf(note),
                    open = note.id == openNoteId,
                    selected = sheetOpen && (target as? Target.OfNote)?.note?.id == note.id,
                    onClick = { onOpen(note.id) },
                    onMore = {
                        target = Target.OfNote(note)
                        sheetOpen = true
                    },
                    matches = hits,
                )
            }
        } else {
            // The folder group and its spacers appear only when there is at least one folder.
            if (folders.isNotEmpty()) {
                item { Spacer(Modifier.height(22.dp)) }
                // All folders sit in one keyed item inside a FolderGroup, not one lazy item per
                // folder.
                item(key = "folders") {
                    FolderGroup {
                        folders.forEachIndexed { i, summary ->
                            val folder = summary.folder
                            // Only the components folder gets a subtitle. A row counts as selected
                            // only while the sheet is open on that folder, and it is marked open
                            // when it holds the note in the editor.
                            FolderRow(
                                folderLabel(folder),
                                if (folder.isComponents) "Shared JSX, usable in every note" else null,
                                if (summary.fileCount == 1) "1 file" else "${summary.fileCount} files",
                                sheetOpen && (target as? Target.OfFolder)?.summary?.folder?.id == folder.id,
                                folder.id == openFolderId,
                                i > 0,
                                { onOpenFolder(folder.id) },
                                {
                                    // Storing the summary lets the sheet show its file count
                                    // without a lookup.
                                    target = Target.OfFolder(summary)
                                    sheetOpen = true
                                },
                            )
                        }
                    }
                }
                // This gap goes in only when notes follow the folders.
                if (notes.isNotEmpty()) item { Spacer(Modifier.height(16.dp)) }
            }

            if (notes.isEmpty()) {
                // True when every folder is the components folder and holds no files. It keeps the
                // empty message showing when that empty folder is the only thing listed.
                val componentsOnlyEmpty = folders.all { it.folder.isComponents && it.fileCount == 0 }
                // For example, with no notes and one user folder holding files, no message appears
                // because the folder group is the content.
                if (folders.isEmpty() || componentsOnlyEmpty) {
                    item {
                        Empty("No untitled notes. Tap + New, or share text from another app.")
                    }
                }
            }

            // Browse rows pass no folder name or query, unlike search rows.
            items(notes, key = { "n${it.id}" }) { note ->
                NoteRow(
                    note = note,
                    published = publishing?.pageOf(note),
                    open = note.id == openNoteId,
                    selected = sheetOpen && (target as? Target.OfNote)?.note?.id == note.id,
                    onClick = { onOpen(note.id) },
                    onMore = {
                        target = Target.OfNote(note)
                        sheetOpen = true
                    },
                )
            }
        }

            // Added at the end in both modes, above the bottom content padding.
            item { Spacer(Modifier.height(18.dp)) }
        }
        }

        // The action menu is hidden while a search is showing.
        if (!searching) {
            // Its new-folder action clears target first, so the new-folder dialog moves no note
            // when it is opened from here.
            MenuActions(
                onSettings = onSettings,
                onNewFolder = { target = null; creatingFolder = true },
                onNewNote = onNew,
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }

        // Composed ONCE for the whole screen; its content follows [target].
        Sheet(sheetOpen, ::close) {
            // target is read here at composition time, so assigning a new target swaps the sheet
            // content while it stays open.
            when (val t = target) {
                is Target.OfNote -> {
                    val n = t.note
                    SheetHeader(n.displayTitle, fileDetail(n))
                    // Code notes offer no preview controls and no HTML export or publishing.
                    if (!n.isCode) {
                        // The toggle writes a copy of the note into target, so the sheet shows the
                        // new value at once. The task then persists it through the repository.
                        OpensInRow(n.opensInPreview) { preview ->
                            target = Target.OfNote(n.copy(opensInPreview = preview))
                            scope.launch { SetOpensInPreviewTask(repo, n, preview)() }
                        }
                        SheetItem("Preview", {
                            close()
                            onPreview(n.id)
                        })
                    }
                    // Editing the title is offered only for notes outside any folder.
                    if (n.folderId == null) {
                        SheetItem("Edit title", {
                            close()
                            renaming = n
                        })
                    }
                    SheetItem("Copy text", {
                        close()
                        copyText(context, n.displayTitle, n.content)
                        toast.show("Copied")
                    })
                    SheetItem("Duplicate", {
                        close()
                        scope.launch { duplicateNote(repo, n, toast) }
                    })
                    // Does not close the sheet. It replaces target so the same sheet redraws as
                    // the folder chooser.
                    SheetItem("Move to folder", { target = Target.MoveNote(n) })
                    if (files != null) {
                        SheetItem("Export", {
                            close()
                            exportingNote = n
                            // Suggests the stored file name, or else one built from the display
                            // title. The picker's MIME type is generic binary.
                            saveAs.launch(n.fileName ?: NoteFiles.fileNameFor(n.displayTitle, mutableSetOf()))
                        })
                    }
                    if (onExportHtml != null && !n.isCode) {
                        SheetItem("Export HTML", {
                            close()
                            onExportHtml(n.id)
                        })
                    }
                    if (publishing != null && !n.isCode) {
                        val page = publishing.pageOf(n)
                        // The label depends on whether the note already has a page. The ellipsis
                        // marks that a dialog follows.
                        SheetItem(if (page == null) "Publish to web\u2026" else "Update web page\u2026", {
                            close()
                            publishingNote = n
                        })
                        if (page != null) {
                            // The label follows the page's private flag; the copied text is the
                            // page URL.
                            SheetItem(if (page.private) "Copy private link" else "Copy web link", {
                                close()
                                copyText(context, page.title, page.url)
                                toast.show("Link copied")
                            })
                            SheetItem("Unpublish", {
                                close()
                                publishing.onUnpublish(n.uid!!)
                                toast.show("Unpublished")
                            }, ActionTone.Danger)
                        }
                    }
                    SheetItem("Share", {
                        close()
                        share(context, n.displayTitle, n.content)
                    })
                    SheetItem("Delete", {
                        close()
                        // The task receives onDeleted and the screen scope along with the
                        // repository and the toast.
                        scope.launch { DeleteNoteTask(onDeleted, n, repo, toast, scope)() }
                    }, ActionTone.Danger)
                }
                is Target.MoveNote -> {
                    val n = t.note
                    SheetHeader("Move \u201c${n.displayTitle}\u201d", "Choose a folder")
                    // Moving back to the plain list is offered only for non-code notes that are
                    // currently in a folder.
                    if (n.folderId != null && !n.isCode) {
                        SheetItem("Notes (no folder)", {
                            close()
                            scope.launch { MoveNoteToNotesTask(repo, n, toast)() }
                        })
                    }
                    for (s in folders) {
                        // Skips the folder the note is already in, so the list offers only real
                        // moves.
                        if (s.folder.id == n.folderId) continue
                        SheetItem(folderLabel(s.folder), {
                            close()
                            scope.launch { MoveNoteToFolderTask(repo, n, s, toast)() }
                        })
                    }
                    // A folder created from here takes the moving note with it.
                    SheetItem("New folder\u2026", {
                        // target is still MoveNote after close(), and the dialog's confirm reads
                        // it to move this note into the new folder.
                        close()
                        creatingFolder = true
                    })
                }
                is Target.OfFolder -> {
                    val f = t.summary.folder
                    val count = t.summary.fileCount
                    // Builds a subtitle such as "3 files · edited " followed by
                    // relative(updatedAt).
                    SheetHeader(
                        folderLabel(f),
                        (if (count == 1) "1 file" else "$count files") + " \u00b7 edited " + relative(f.updatedAt),
                    )
                    SheetItem("Open", {
                        close()
                        onOpenFolder(f.id)
                    })
                    // The components folder can be neither renamed nor deleted; both items are
                    // hidden for it.
                    if (!f.isComponents) {
                        SheetItem("Rename", {
                            close()
                            // Clears any error left from an earlier attempt before the dialog
                            // opens.
                            renameError = null
                            renamingFolder = f
                        })
                    }
                    if (files != null) {
                        SheetItem("Export folder", {
                            close()
                            exportingFolder = f.id
                            // A null input passes no starting location to the directory picker.
                            folderExport.launch(null)
                        })
                    }
                    if (!f.isComponents) {
                        SheetItem("Delete folder", {
                            close()
                            scope.launch { DeleteFolderTask(repo, f, toast, scope)() }
                        }, ActionTone.Danger)
                    }
                }
                // With no target the sheet has no content.
                null -> {}
            }
        }

        // Composed last in the Box, so it draws above the list, the menu and the sheet.
        Toast(toast)
    }

    // --- dialogs ---

    publishingNote?.let { note ->
        if (publishing != null) {
            // The dialog title prefers the file name and falls back to the display title.
            val fileName = note.fileName ?: note.displayTitle
            val page = publishing.pageOf(note)
            PublishDialog(
                title = fileName,
                current = page,
                onDismiss = { publishingNote = null },
                onPublish = { access, newLink ->
                    publishingNote = null
                    publishing.onPublish(note.id, access, newLink)
                },
            )
        }
    }

    // Confirming closes the dialog before the rename runs, so the dialog never shows a failure.
    renaming?.let { note ->
        NameDialog(
            title = "Edit title",
            initial = note.customTitle ?: note.displayTitle,
            onDismiss = { renaming = null },
            onConfirm = {
                renaming = null
                scope.launch { renameNote(repo, note, it) }
            },
            hint = "Leave empty to use the first words of the note.",
        )
    }

    // The dialog stays while renamingFolder is non-null. Both state objects go to
    // commitFolderRename, which decides whether to close it or show an error.
    renamingFolder?.let { folder ->
        NameDialog(
            title = "Rename folder",
            initial = folder.name,
            onDismiss = { renamingFolder = null },
            onConfirm = {
                scope.launch {
                    // Unlike the other dialogs, this one stays open until the rename succeeds. A
                    // failure is shown inside it through renameError.
                    commitFolderRename(repo, folder, it, renamingFolderState, renameErrorState)
                }
            },
            error = renameError,
        )
    }

    // When the move sheet opened this dialog, the note being moved goes
    // into the new folder.
    if (creatingFolder) {
        // target is read when confirm runs, not when the dialog opens, so only a MoveNote target
        // yields a note to move.
        NameDialog(
            title = "New folder",
            initial = "",
            onDismiss = { creatingFolder = false },
            onConfirm = {
                creatingFolder = false
                val moving = (target as? Target.MoveNote)?.note
                scope.launch { createFolderAndMove(repo, it, moving, toast, onOpenFolder) }
            },
            hint = "A folder holds MDX files and the JSX components they import.",
            confirmLabel = "Create",
        )
    }
}

/** The name shown for a folder: Components when it is the components folder. */
fun folderLabel(f: Folder): String = if (f.isComponents) "Components" else f.name

/** A muted line for an empty list or an empty search. */
@Composable
private fun Empty(text: String) {
    // Shared by the empty-search and empty-list cases.
    TText(text = text, modifier = Modifier.padding(top = 16.dp),
        style = TypeTheme.type.action,
        color = TypeTheme.colors.inkMuted,
    )
}

/** Settings · Folder · Note, floating at the bottom end of the screen. */
@Composable
private fun MenuActions(
    onSettings: () -> Unit,
    onNewFolder: () -> Unit,
    onNewNote: () -> Unit,
    modifier: Modifier,
) {
    val c = TypeTheme.colors
    // The same shape is used for the shadow, the fill and the border, so all three follow the same
    // 14 dp corners.
    val shape = RoundedCornerShape(14.dp)
    // Padding is applied before the shadow and background, so the gap to the screen edges sits
    // outside the drawn bar.
    Row(
        modifier = modifier
            .navigationBarsPadding()
            // The keyboard outranks the bottom inset: open, the bar rides up
            // above the keys instead of sitting behind them.
            .imePadding()
            .padding(end = 16.dp, bottom = 20.dp)
            .shadow(16.dp, shape, ambientColor = Color.Black.copy(alpha = 0.1f),
                spotColor = Color.Black.copy(alpha = 0.1f))
            .background(c.raised, shape)
            .border(1.dp, c.raisedBorder, shape)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ActionButton("Settings", TypeIcons.settings, false, onClick = onSettings)
        ActionButton("Folder", TypeIcons.folderPlus, false, onClick = onNewFolder)
        // Only the Note button is primary, so it alone gets the filled background.
        ActionButton("Note", TypeIcons.filePlus, primary = true, onClick = onNewNote)
    }
}

/** One control in the action menu; [primary] fills it with the title color. */
@Composable
private fun ActionButton(
    label: String,
    icon: ImageVector,
    primary: Boolean,
    onClick: () -> Unit,
) {
    val c = TypeTheme.colors
    // The primary button draws paper-colored ink on a title-colored fill; the others use muted ink
    // on a transparent background.
    val ink = if (primary) c.paper else c.inkMuted
    // clip comes before clickable, so the press indication is clipped to the rounded shape. The
    // fixed 60 by 54 dp size keeps all three buttons equal.
    Column(
        modifier = Modifier
            .size(width = 60.dp, height = 54.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (primary) c.title else Color.Transparent)
            .clickable(
                onClickLabel = label,
                role = Role.Button,
                onClick = onClick,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The icon and the label share the ink color, so both switch together for the primary
        // button.
        TypeIcon(icon, ink, size = 19.dp)
        TText(text = label, modifier = Modifier.padding(top = 3.dp),
            style = TypeTheme.type.caption.copy(fontSize = 11.sp, lineHeight = 13.sp),
            color = ink,
        )
    }
}
