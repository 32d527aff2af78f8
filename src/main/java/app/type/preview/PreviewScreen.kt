/*
 * Loads a note's preview input off the main thread and shows it in a WebView, or shows the load
 * problem as text when there is no JSON. On request it also pulls the rendered page's HTML and
 * either saves it to a file the user picks or publishes it, then shows a dialog with the link. The
 * live WebView is kept in `web` state, which the pause/resume effect, the export effect and the
 * scroll helper all read. Export waits until both the view and loaded JSON exist. It polls the
 * page for HTML and hands it to the save launcher through `pendingHtml` or to the publisher,
 * calling onExportHandled on either path.
 */
package app.type.preview

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.type.data.EditorFont
import app.type.data.NotesRepository
import app.type.data.publish.PublishedPage
import app.type.data.publish.Publisher
import app.type.editor.HelperSide
import app.type.editor.ScrollHelper
import app.type.markdown.NoteFiles
import app.type.notes.copyText
import app.type.notes.share
import app.type.settings.openUrl
import app.type.ui.design.ActionTone
import app.type.ui.design.TText
import app.type.ui.design.TextAction
import app.type.ui.design.Toast
import app.type.ui.design.ToastState
import app.type.ui.design.TypeDialog
import app.type.ui.design.TypeMetrics
import app.type.ui.design.TypeTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The preview pane: renders the note in a [PreviewWebView].
 *
 * When [exportRequested] is set, the page's interactive HTML is exported and
 * either saved through the system save dialog or, with [publishRequest] and a
 * [publisher], published as a page. [onExportHandled] is called either way.
 */
@Composable
fun PreviewScreen(
    noteId: Long,
    repo: NotesRepository,
    dark: Boolean,
    allowNetwork: Boolean,
    keepLineBreaks: Boolean = true,
    font: EditorFont? = EditorFont.IA_WRITER_QUATTRO,
    revision: Int = 0,
    exportRequested: Boolean = false,
    publishRequest: PublishRequest? = null,
    publisher: Publisher? = null,
    /** Side of the scroll helper; null for none. */
    helper: HelperSide? = null,
    onScreen: Boolean = true,
    onExportHandled: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One remembered toast is shared by export progress, failures and the "Link copied" message,
    // so any new message replaces the one showing.
    val toast = remember { ToastState() }
    val c = TypeTheme.colors

    // revision is a key only so that bumping it reloads the note; buildPreviewInput never reads it. The
    // value stays null until the first load finishes.
    val input by produceState<PreviewInput.Result?>(
        null, noteId, dark, allowNetwork, keepLineBreaks, font, revision, helper,
    ) {
        // A key change restarts the producer, which cancels a build still running, so `value` only
        // ever holds the input for the latest keys.
        value = withContext(Dispatchers.Default) {
            buildPreviewInput(repo, noteId, dark, allowNetwork, keepLineBreaks, font, helper)
        }
    }

    // Set by the AndroidView factory below and cleared in onRelease only if it is still the same
    // instance. This keeps an old view's release from nulling out the view that replaced it under
    // key(allowNetwork).
    var web by remember { mutableStateOf<PreviewWebView?>(null) }
    // Keyed on `web` as well as onScreen, so a newly created view also receives the current resume
    // or pause state.
    LaunchedEffect(onScreen, web) {
        val w = web ?: return@LaunchedEffect
        if (onScreen) w.onResume() else w.onPause()
    }

    // Export stages the html and opens the save-file picker; the launcher
    // writes it only if the user actually picks a destination.
    var pendingHtml by remember { mutableStateOf<String?>(null) }
    // Set only after publishing: shows the published link dialog.
    var published by remember { mutableStateOf<PublishedPage?>(null) }
    val saveHtml = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/html"),
    ) { uri ->
        val html = pendingHtml
        // Cleared before the check, so a cancelled picker (null uri) can't leave old HTML behind
        // for a later export.
        pendingHtml = null
        if (uri != null && html != null) scope.launch { exportHtml(toast, context, uri, html) }
    }

    val webArgb = c.paper.toArgb()
    Box(Modifier.fillMaxSize().background(c.paper)) {
        // Export once the page has content, from the live WebView.
        LaunchedEffect(exportRequested, web, input) {
            // The effect reruns when the view or input changes. These early returns skip
            // onExportHandled, so a request made before the page is ready stays pending until it
            // can run.
            val v = web ?: return@LaunchedEffect
            if (!exportRequested) return@LaunchedEffect
            if (input?.json == null) return@LaunchedEffect
            // Content may not exist yet: retry with a short delay.
            toast.show(if (publishRequest != null) "Publishing…" else "Preparing HTML…")
            var result: Result<String> =
                Result.failure(IllegalStateException("Nothing to export yet"))
            // Up to 20 tries, 250 ms apart, so about 5 seconds in all. Each try waits first, so
            // even a ready page takes at least 250 ms, and `result` keeps the last failure if none
            // succeed.
            for (attempt in 0 until 20) {
                delay(250)
                result = v.exportInteractive()
                if (result.isSuccess) break
            }
            // With no request or no publisher, the HTML is saved to a file instead of published.
            if (publishRequest == null || publisher == null) {
                result.onSuccess {
                    pendingHtml = it
                    // A missing title becomes an empty string here, and fileNameFor decides the
                    // name from that.
                    val noteTitle = input?.title.orEmpty()
                    // No other names are taken here, so the file name depends
                    // only on the title.
                    saveHtml.launch(NoteFiles.fileNameFor(noteTitle, mutableSetOf(), "html"))
                }.onFailure { t -> toast.show("Couldn't export: " + (t.message ?: "unknown error")) }
                onExportHandled()
                return@LaunchedEffect
            }
            // Re-read the note at publish time for its uid.
            val target = repo.get(noteId)
            val outcome = result
                .mapCatching { html ->
                    val id = target?.uid
                        ?: error("This note can't be published.")
                    // Both publishRequest and publisher are known non-null past the check above. A
                    // blank or missing title is published as "Untitled".
                    publisher.publish(
                        uid = id,
                        title = input?.title?.ifBlank { null } ?: "Untitled",
                        html = html,
                        access = publishRequest.access,
                        newLink = publishRequest.newLink,
                    )
                }
            // Storing the page opens the link dialog below, and the "Publishing…" toast is
            // dismissed.
            outcome.onSuccess {
                published = it
                toast.dismiss()
            }.onFailure { t -> toast.show("Couldn't publish: " + (t.message ?: "unknown error")) }
            onExportHandled()
        }

        // Copied into a local so the null checks below can smart-cast it, which a delegated state
        // property doesn't allow.
        val inputResult = input
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            when {
                inputResult == null -> Unit // first load happens off-main
                // Loading has finished without JSON; the problem text is shown, or an empty string
                // if there is none.
                inputResult.json == null -> {
                    TText(
                        inputResult.problem.orEmpty(),
                        Modifier.padding(TypeMetrics.gutter),
                        TypeTheme.type.action,
                        c.inkMuted,
                    )
                }
                else -> {
                    // allowNetwork is a WebView constructor argument, so changing it must build a
                    // new view; the key drops the old AndroidView, whose onRelease destroys it.
                    key(allowNetwork) {
                        Box(Modifier.fillMaxWidth().weight(1f)) {
                            // The update block calls show with the current JSON each time it runs,
                            // so a reloaded note reaches the same view without recreating it.
                            AndroidView(
                                factory = { ctx ->
                                    PreviewWebView(ctx, allowNetwork, webArgb).also { v -> web = v }
                                },
                                modifier = Modifier.fillMaxSize(),
                                onRelease = { v ->
                                    v.destroy()
                                    if (web === v) web = null
                                },
                            ) { v -> v.show(inputResult.json) }
                            // This gets `web` as it is, which can still be null on the first pass
                            // before the factory has run.
                            if (helper != null) ScrollHelper(web, helper)
                        }
                    }
                }
            }
        }

        Toast(toast)

        // A local copy lets the dialog read the page without smart-cast trouble on the state
        // property.
        val page = published
        if (page != null) {
            TypeDialog(
                title = if (page.private) "Private link ready" else "Published",
                onDismiss = { published = null },
                actions = {
                    TextAction("Share", { share(context, page.title, page.url) })
                    TextAction("Copy", {
                        copyText(context, page.title, page.url)
                        toast.show("Link copied")
                    })
                    TextAction("Open", {
                        openUrl(context, page.url)
                        // Only Open closes the dialog; Share and Copy leave it up so the user can
                        // do more than one.
                        published = null
                    }, tone = ActionTone.Primary)
                },
            ) {
                // Private pages never show their URL as text, only through Share, Copy and Open.
                if (!page.private) TText(page.url, style = TypeTheme.type.caption)
                // The wording depends on hasPassword, because a password-protected link isn't
                // enough on its own to open the page.
                if (page.private) {
                    Spacer(Modifier.height(8.dp))
                    TText(
                        if (page.hasPassword) {
                            "People need this whole link and the password. Send the " +
                                "password separately."
                        } else {
                            "Anyone with this whole link can open the page. Share it " +
                                "only with the people it's for."
                        },
                        style = TypeTheme.type.caption,
                    )
                }
                Spacer(Modifier.height(8.dp))
                TText(
                    "GitHub takes about a minute to put a new or updated page " +
                        "online. Publish again after editing to update it.",
                    style = TypeTheme.type.caption,
                    color = c.inkMuted,
                )
            }
        }
    }
}
