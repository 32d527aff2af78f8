/*
 * Compose screen for linking a GitHub Pages site and managing the notes published to it, with all
 * network and storage work left to Publisher. PublishScreen collects Publisher's site and pages
 * flows and picks one of two views: a setup form while site is null, or the site and its page list
 * once one exists. The form passes the trimmed token and repository name to connect in a
 * coroutine. The connected view opens, copies and unpublishes each page, and asks for confirmation
 * before disconnect. Form fields, busy flags and errors live in rememberSaveable state, so they
 * survive activity recreation.
 */
package app.type.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.type.data.publish.PublishedPage
import app.type.data.publish.Publisher
import app.type.notes.copyText
import app.type.ui.design.ActionTone
import app.type.ui.design.LineField
import app.type.ui.design.SectionLabel
import app.type.ui.design.TText
import app.type.ui.design.TextAction
import app.type.ui.design.TypeDialog
import app.type.ui.design.TypeTheme
import kotlinx.coroutines.launch

/** Connect / manage GitHub Pages publishing. All the runtime work lives in [Publisher]. */
@Composable
fun PublishScreen(publisher: Publisher, onBack: () -> Unit) {
    val site by publisher.site.collectAsStateWithLifecycle()
    val pages by publisher.pages.collectAsStateWithLifecycle()
    Page(title = "Publish to the web", back = "Settings", onBack = onBack) {
        // Copied into a local val because a delegated property cannot be smart-cast, and the null
        // check below needs the non-null value passed to Connected.
        val current = site
        // Pages are sorted case-insensitively by title, so "beta" and "Alpha" list as Alpha, then
        // beta.
        if (current == null) Connect(publisher) else Connected(publisher, current, pages.values.sortedBy { it.title.lowercase() })
    }
}

@Composable
private fun Connect(publisher: Publisher) {
    val scope = rememberCoroutineScope()
    val typography = TypeTheme.type
    val colors = TypeTheme.colors
    // Repository starts prefilled with the name suggested in the steps.
    var repo by rememberSaveable { mutableStateOf("type-pages") }
    var token by rememberSaveable { mutableStateOf("") }
    // Busy disables the Connect button while a request is in flight, so a second tap cannot start
    // a parallel connect.
    var busy by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    TText(
        "Publish a note as a web page, with its components working, to your own GitHub Pages site. Each page is either public, or private: encrypted on this phone, opened only with its link (and a password if you set one). Notes stay on this phone until you publish one.",
        style = typography.caption,
        color = colors.inkMuted,
    )
    SectionLabel("One-time setup on github.com")
    Step("1", "Create a new public repository, e.g. type-pages. Tick “Add a README” so it isn't empty.")
    Step("2", "Settings → Developer settings → Fine-grained tokens → Generate new token.")
    Step("3", "Repository access: Only select repositories → that one repository.")
    Step("4", "Permissions: Contents and Pages, both Read and write. Nothing else.")
    Step("5", "Generate, copy the token, and paste it below.")

    SectionLabel("Repository")
    // Any edit clears the previous error so a stale message does not linger while the user
    // corrects input.
    LineField(value = repo, onChange = { repo = it; error = null }, placeholder = "type-pages")
    SectionLabel("Token")
    LineField(value = token, onChange = { token = it; error = null }, placeholder = "github_pat_…", password = true)
    Spacer(Modifier.height(8.dp))
    TText(
        "The token is encrypted with a key kept in this phone's secure hardware and is only sent to GitHub.",
        style = typography.caption,
        color = colors.inkMuted,
    )
    error?.let {
        Spacer(Modifier.height(8.dp))
        TText(it, style = typography.caption, color = colors.danger)
    }
    Spacer(Modifier.height(12.dp))
    TextAction(
        label = if (busy) "Connecting…" else "Connect",
        enabled = !busy,
        onClick = {
            if (token.isBlank() || repo.isBlank()) {
                // isBlank treats whitespace-only input as missing, matching the trim applied
                // before connect.
                error = "Enter the repository name and the token."
                return@TextAction
            }
            busy = true
            scope.launch {
                try {
                    // Both values are trimmed, so pasted surrounding spaces or newlines do not
                    // reach Publisher.
                    publisher.connect(token.trim(), repo.trim())
                    // The token field is cleared only after a successful connect; on failure it is
                    // kept so the user can retry without pasting again.
                    token = ""
                } catch (failure: Exception) {
                    // Shows the exception's own message, falling back to a generic line when it
                    // has none.
                    error = failure.message ?: "Couldn't connect."
                } finally {
                    // Runs on success and failure alike; without it the button would stay disabled
                    // as "Connecting…" after an error.
                    busy = false
                }
            }
        },
        tone = ActionTone.Primary,
    )
}

@Composable
private fun Step(number: String, text: String) {
    Row(Modifier.padding(vertical = 4.dp)) {
        // Fixed 20dp number column keeps the step texts aligned with each other.
        TText(number, modifier = Modifier.width(20.dp), style = TypeTheme.type.caption, color = TypeTheme.colors.inkMuted)
        TText(text, style = TypeTheme.type.caption)
    }
}

@Composable
private fun Connected(publisher: Publisher, site: Publisher.Site, pages: List<PublishedPage>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = TypeTheme.colors
    var confirmDisconnect by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    SectionLabel("Your site")
    TText(site.url, style = TypeTheme.type.body)
    TText("${site.owner}/${site.repo}", style = TypeTheme.type.caption, color = colors.inkMuted)
    Row {
        TextAction("Open", onClick = { openUrl(context, site.url) }, tone = ActionTone.Primary)
        TextAction("Copy link", onClick = { copyText(context, "Site", site.url) })
    }

    SectionLabel("Published pages")
    if (pages.isEmpty()) {
        TText(
            "Nothing published yet. Long-press a note in the menu → Publish to web.",
            style = TypeTheme.type.caption,
            color = colors.inkMuted,
        )
    }
    pages.forEach { page ->
        Spacer(Modifier.height(8.dp))
        TText(page.title, style = TypeTheme.type.body)
        TText(
            when {
                page.hasPassword -> "Private link + password"
                page.private -> "Private link"
                else -> page.url
            },
            style = TypeTheme.type.caption,
            color = colors.inkMuted,
        )
        Row {
            TextAction("Open", onClick = { openUrl(context, page.url) })
            // The copy label and the clipboard text come from the same page URL; the label only
            // tells the user whether it is the private link.
            TextAction(if (page.private) "Copy private link" else "Copy link",
                onClick = { copyText(context, page.title, page.url) })
            TextAction("Unpublish", tone = ActionTone.Danger, onClick = {
                scope.launch {
                    // One shared error slot serves every page; a failure without a message sets it
                    // back to null, hiding any earlier error.
                    try { publisher.unpublish(page.uid) } catch (failure: Throwable) { error = failure.message }
                }
            })
        }
    }
    // Displayed once under the whole list rather than next to the page that failed.
    error?.let { TText(it, style = TypeTheme.type.caption, color = colors.danger) }

    SectionLabel("Connection")
    TText(
        "Disconnecting forgets the token and the private links on this phone (copy any you need first). Published pages stay online until you delete them on GitHub.",
        style = TypeTheme.type.caption,
        color = colors.inkMuted,
    )
    // Only raises the confirmation flag; nothing is disconnected until the dialog's own action.
    TextAction("Disconnect", tone = ActionTone.Danger, onClick = { confirmDisconnect = true })

    if (confirmDisconnect) {
        // Dismissing and Cancel both just clear the flag; the confirm action clears it, then calls
        // disconnect directly on the UI thread rather than in a coroutine.
        TypeDialog(
            title = "Disconnect GitHub Pages?",
            onDismiss = { confirmDisconnect = false },
            actions = {
                TextAction("Cancel", onClick = { confirmDisconnect = false })
                TextAction("Disconnect", tone = ActionTone.Danger, onClick = {
                    confirmDisconnect = false
                    publisher.disconnect()
                })
            },
        ) {
            TText(
                "Your pages stay on ${site.url}. You can reconnect with a new token at any time.",
                style = TypeTheme.type.caption,
            )
        }
    }
}

fun openUrl(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the viewer, and runCatching
    // swallows failures such as no app handling the URL, so the tap then silently does nothing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
