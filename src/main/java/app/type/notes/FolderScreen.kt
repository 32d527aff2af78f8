/*
 * Shows the files of one folder and routes every per-file action through one bottom sheet. The
 * list is sorted with index.mdx first, then non-code notes, then code files, each group by
 * lowercase name. The `sheet` value picks what the shared Sheet shows: the New menu, one file's
 * actions, or the folder picker for a move. Actions that need more input set their own state
 * (`creating`, `renaming`, `exporting`, `publishingNote`), and that state then shows a dialog or
 * feeds a system picker callback. Repository work runs as coroutines in the screen's scope and
 * reports back through the shared ToastState, while componentSummary reduces JSX source to its
 * exported names for the row detail.
 */
package app.type.notes

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.type.data.Folder
import app.type.data.FolderSummary
import app.type.data.Note
import app.type.data.NotesRepository
import app.type.files.MdxFiles
import app.type.ui.design.ActionTone
import app.type.ui.design.Header
import app.type.ui.design.LargeTitle
import app.type.ui.design.Sheet
import app.type.ui.design.SheetItem
import app.type.ui.design.TText
import app.type.ui.design.TextAction
import app.type.ui.design.Toast
import app.type.ui.design.TypeMetrics
import app.type.ui.design.TypeTheme
import kotlinx.coroutines.launch

/**
 * The files of one folder. A components folder holds JSX components; its
 * caption says how MDX pulls them in.
 */
@Composable
fun FolderScreen(
    folder: Folder?,
    files: List<Note>,
    folders: List<FolderSummary>,
    repo: NotesRepository,
    io: MdxFiles?,
    onBack: () -> Unit,
    onOpen: (Long) -> Unit,
    onPreview: (Long) -> Unit = {},
    onExportHtml: ((Long) -> Unit)? = null,
    publishing: Publishing? = null,
    onDeleted: (Long) -> Unit = {},
    openNoteId: Long? = null,
) {
    // Coroutines launched from this scope are cancelled when FolderScreen leaves the composition,
    // so repository tasks started here belong to the screen's lifetime.
    val scope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    // One ToastState is remembered across recompositions and handed to every task, so any action's
    // message appears in the single Toast drawn over the screen.
    val toast = remember { app.type.ui.design.ToastState() }
    val c = TypeTheme.colors
    // Content and visibility are kept apart: closing only clears `sheetOpen`, so `sheet` keeps its
    // last value until another menu is chosen, and "Move to folder" swaps the content without
    // closing.
    var sheet by remember { mutableStateOf<FolderSheet?>(null) }
    var sheetOpen by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf<NewKind?>(null) }
    // Kept as MutableState objects, not only delegates, because renameFile receives the states
    // themselves and clears or sets them from its coroutine.
    val renamingState = remember { mutableStateOf<Note?>(null) }
    var renaming by renamingState
    val renameErrorState = remember { mutableStateOf<String?>(null) }
    var renameError by renameErrorState

    // The note we're currently exporting. Held in state so the
    // save-document launcher's callback (which can't take arguments) knows
    // which note to write.
    var exporting by remember { mutableStateOf<Note?>(null) }
    // The note opened in the publish dialog, publish an un-published file, or update one.
    var publishingNote by remember { mutableStateOf<Note?>(null) }

    // System import picker: pick any files at once and import them into this folder.
    val importer = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (folder != null && io != null && uris.isNotEmpty()) {
            // OpenMultipleDocuments hands back an empty list when the picker is cancelled, so the
            // emptiness check skips a pointless import.
            scope.launch { importFiles(io, uris, folder, toast) }
        }
    }

    // Exporting a file: write it to a location the user picks. The
    // launcher's callback can't take arguments, so the note comes from [exporting].
    val saveAs = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { createdUri ->
        val target = exporting
        // Cleared before the URI is checked, so a cancelled save does not leave a stale note
        // behind for the next export.
        exporting = null
        if (createdUri != null && target != null && io != null) {
            scope.launch { exportNote(toast, io, createdUri, target) }
        }
    }

    // index.mdx first, then notes, then components.
    val ordered = remember(files) {
        // False sorts before true, so a case-insensitive index.mdx sorts first and non-code notes
        // come before code files; e.g. [Chart.jsx, b.mdx, Index.MDX, a.mdx] becomes Index.MDX,
        // a.mdx, b.mdx, Chart.jsx. A null fileName never equals "index.mdx" and sorts ahead of
        // named files in its group.
        files.sortedWith(
            compareBy<Note>(
                { !(it.fileName.equals("index.mdx", true)) },
                { it.isCode },
                { it.fileName?.lowercase() },
            )
        )
    }

    // A Box is used so the Sheet and Toast are drawn over the list column instead of below it.
    Box(Modifier.fillMaxSize().background(c.paper), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = TypeMetrics.gutter)) {
            Header(
                Modifier.padding(top = 8.dp),
                leading = { TextAction("‹ Notes", onBack) },
                trailing = { TextAction("New", { sheet = FolderSheet.New; sheetOpen = true }, tone = ActionTone.Primary) },
            )

            // With no folder the title is empty and neither caption below is shown.
            LargeTitle(folder?.let { folderLabel(it) } ?: "")
            if (folder?.isComponents == true) {
                TText(
                    "Components here work in every note without an import. Export them by name: export function Callout() {…}",
                    style = TypeTheme.type.caption,
                    color = c.inkMuted,
                )
            } else if (folder != null) {
                TText(
                    "Import components from MDX with a relative path: import { Chart } from './Chart.jsx'",
                    style = TypeTheme.type.caption,
                    color = c.inkMuted,
                )
            }

            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 8.dp, bottom = 96.dp)) {
                // The empty-state message replaces the rows, but the trailing spacer is still
                // added after it.
                if (ordered.isEmpty()) {
                    item {
                        TText(
                            if (folder?.isComponents == true) "No components yet. Tap New → JSX component."
                            else "Empty folder. Tap New to add an MDX file or a JSX component.",
                            style = TypeTheme.type.action,
                            color = c.inkMuted,
                            modifier = Modifier.padding(top = 16.dp),
                        )
                    }
                }
                // Keying by id keeps each row bound to its note when the sort order changes; code
                // files show their exports as detail, and `writing` marks the note currently open
                // elsewhere.
                items(ordered, key = { it.id }) { note ->
                    FileRow(
                        note = note,
                        detail = if (note.isCode) componentSummary(note.content) else fileDetail(note),
                        published = publishing?.pageOf(note),
                        writing = note.id == openNoteId,
                        onClick = { onOpen(note.id) },
                        onMore = { sheet = FolderSheet.OfFile(note); sheetOpen = true },
                    )
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }

        Sheet(open = sheetOpen, onClose = { sheetOpen = false }) {
            // The null branch covers the state before any menu has been chosen, when the sheet has
            // nothing to show.
            when (val s = sheet) {
                FolderSheet.New -> {
                    SheetHeader(
                        "Add to ${folder?.let { folderLabel(it) } ?: "folder"}",
                        "New file or import",
                    )
                    // A components folder holds only JSX, so it does not offer an MDX file.
                    if (folder?.isComponents != true) {
                        SheetItem("MDX file", { sheetOpen = false; creating = NewKind.MDX })
                    }
                    SheetItem(
                        "JSX component",
                        { sheetOpen = false; creating = NewKind.JSX },
                    )
                    if (io != null) {
                        SheetItem(
                            "Import files",
                            { sheetOpen = false; importer.launch(arrayOf("*/*")) },
                        )
                    }
                }

                is FolderSheet.OfFile -> {
                    val n = s.note
                    SheetHeader(n.fileName ?: n.displayTitle, fileDetail(n))
                    // Preview settings apply only to non-code notes. The toggle rebuilds the sheet
                    // with an updated copy so it shows the new value at once, while the task
                    // writes it to the repository.
                    if (!n.isCode) {
                        OpensInRow(
                            preview = n.opensInPreview,
                            onChange = { preview ->
                                sheet = FolderSheet.OfFile(n.copy(opensInPreview = preview))
                                scope.launch { SetOpensInPreviewTask(repo, n, preview)() }
                            },
                        )
                        SheetItem("Preview", { sheetOpen = false; onPreview(n.id) })
                    }
                    // The previous rename error is cleared here so the dialog opens without a
                    // stale message.
                    SheetItem(
                        "Rename",
                        { sheetOpen = false; renameError = null; renaming = n },
                    )
                    SheetItem("Duplicate", { sheetOpen = false; scope.launch { duplicateNote(repo, n, toast) } })
                    SheetItem(
                        "Copy text",
                        { sheetOpen = false; copyText(context, n.fileName ?: n.displayTitle, n.content); toast.show("Copied") },
                    )
                    // The sheet stays open and switches to the folder picker for this note.
                    SheetItem("Move to folder", { sheet = FolderSheet.Move(n) })
                    if (io != null) {
                        // `exporting` is set before the launcher starts so its callback knows
                        // which note to write; the suggested name falls back to the display title
                        // plus ".mdx".
                        SheetItem(
                            "Export",
                            { sheetOpen = false; exporting = n; saveAs.launch(n.fileName ?: "${n.displayTitle}.mdx") },
                        )
                    }
                    if (onExportHtml != null && !n.isCode) {
                        SheetItem("Export HTML", { sheetOpen = false; onExportHtml(n.id) })
                    }
                    // pageOf returns null for a note that has not been published, which picks
                    // "Publish" over "Update" and hides the link and Unpublish rows.
                    if (publishing != null && !n.isCode) {
                        val page = publishing.pageOf(n)
                        SheetItem(
                            if (page == null) "Publish to web…" else "Update web page…",
                            { sheetOpen = false; publishingNote = n },
                        )
                        if (page != null) {
                            SheetItem(
                                if (page.private) "Copy private link" else "Copy web link",
                                { sheetOpen = false; copyText(context, page.title, page.url); toast.show("Link copied") },
                            )
                            SheetItem(
                                "Unpublish",
                                { sheetOpen = false; publishing.onUnpublish(n.uid!!); toast.show("Unpublished") },
                                tone = ActionTone.Danger,
                            )
                        }
                    }
                    SheetItem(
                        "Share",
                        { sheetOpen = false; share(context, n.fileName ?: n.displayTitle, n.content) },
                    )
                    // The delete task gets the scope as well as the deletion callback.
                    SheetItem(
                        "Delete",
                        { sheetOpen = false; scope.launch { DeleteNoteTask(onDeleted, n, repo, toast, scope)() } },
                        tone = ActionTone.Danger,
                    )
                }

                is FolderSheet.Move -> {
                    val n = s.note
                    SheetHeader("Move ${n.fileName ?: n.displayTitle}", "Choose a folder")
                    // Only non-code notes can be moved out to the folderless Notes list; code
                    // files can only move between folders.
                    if (!n.isCode) {
                        SheetItem(
                            "Notes (no folder)",
                            { sheetOpen = false; scope.launch { MoveNoteToNotesTask(repo, n, toast)() } },
                        )
                    }
                    // The note's current folder is not offered as a destination.
                    folders.forEach { f ->
                        if (f.folder.id != n.folderId) {
                            // Each listed folder other than the note's current one becomes a move
                            // target.
                            SheetItem(
                                folderLabel(f.folder),
                                { sheetOpen = false; scope.launch { MoveNoteToFolderTask(repo, n, f, toast)() } },
                            )
                        }
                    }
                }

                null -> Unit
            }
        }
    // Drawn last inside the Box, so toasts sit above the list and the sheet.
    Toast(toast)
    }

    // The dialog is drawn outside the Box, after the rest of the screen. Dismissing or confirming
    // clears `creating`, and with a null folder a confirmed name creates nothing.
    creating?.let { kind ->
        // index.mdx is the folder's "main document", so the first MDX file here gets that name.
        val hasIndex = files.any { it.fileName.equals("index.mdx", true) }
        // Initial name example: an MDX file in a folder without index.mdx starts as "index.mdx",
        // one that has it starts as "Untitled.mdx", and JSX always starts as "Component.jsx".
        NameDialog(
            title = if (kind == NewKind.JSX) "New JSX component" else "New MDX file",
            initial = if (kind == NewKind.JSX) "Component.jsx" else if (!hasIndex) "index.mdx" else "Untitled.mdx",
            onDismiss = { creating = null },
            onConfirm = { raw ->
                creating = null
                if (folder != null) scope.launch { CreateFileAction(kind, raw, onOpen, repo, folder)() }
            },
            hint = if (kind == NewKind.JSX)
                "The file name becomes the component name, e.g. Callout.jsx → <Callout>."
            else
                "index.mdx is the folder's main page.",
            confirmLabel = "Create",
        )
    }

    // Publish an un-published file, or update one that already is. Gated on
    // [publishing] being wired; the sheet row only shows when it is.
    publishingNote?.let { note ->
        if (publishing != null) {
            // `current` is null for an unpublished note; confirming clears `publishingNote` before
            // handing the id, access and link choice to the publishing callbacks.
            PublishDialog(
                title = note.fileName ?: note.displayTitle,
                current = publishing.pageOf(note),
                onDismiss = { publishingNote = null },
                onPublish = { access, newLink ->
                    publishingNote = null
                    publishing.onPublish(note.id, access, newLink)
                },
            )
        }
    }

    // The dialog stays open until renameFile clears renaming through its callback; failures show
    // through renameError, which is reset each time Rename is chosen.
    renaming?.let { note ->
        NameDialog(
            title = "Rename file",
            initial = note.fileName ?: "",
            onDismiss = { renaming = null },
            onConfirm = { raw -> scope.launch { renameFile(repo, note, raw, renamingState, renameErrorState) } },
            error = renameError,
        )
    }
}

/** One-line summary of what a JSX file exports, for the components list. */
internal fun componentSummary(code: String): String {
    // Captures the identifier after `export`, an optional `default`, and function, const, class or
    // let. "export function Callout() {}" and "export const Note = …" give "exports Callout,
    // Note", while "export default function () {}" and "export { A }" are not matched.
    val names = Regex("""export\s+(?:default\s+)?(?:function|const|class|let)\s+([A-Za-z_$][\w$]*)""")
        .findAll(code).map { it.groupValues[1] }.toList()
    // With no named export found, the detail falls back to the line count.
    return if (names.isEmpty()) "${lineCount(code)} lines"
    else "exports " + names.joinToString(", ")
}
