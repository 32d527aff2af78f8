/*
 * Builds the note list's rows, the folder cards, the sheet header, the name and publish dialogs,
 * and the plain text helpers behind them. ListRow and FolderRow only draw the strings they are
 * given, such as those built by meta, badge, fileDetail and excerpt, and they report taps and long
 * presses through callbacks. NameDialog and PublishDialog keep the in-progress input in remembered
 * state and pass it out only when the primary action is tapped. copyText and share hand text to
 * Android's clipboard service and to a share intent.
 */
package app.type.notes

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.type.data.Note
import app.type.data.publish.PageAccess
import app.type.data.publish.PublishedPage
import app.type.ui.design.ActionTone
import app.type.ui.design.Hairline
import app.type.ui.design.LineField
import app.type.ui.design.SegmentedText
import app.type.ui.design.TText
import app.type.ui.design.TextAction
import app.type.ui.design.ToggleRow
import app.type.ui.design.TypeDialog
import app.type.ui.design.TypeIcon
import app.type.ui.design.TypeIcons
import app.type.ui.design.TypeMetrics
import app.type.ui.design.TypeTheme
import app.type.ui.design.bottomHairline
import app.type.ui.design.highlighted

/**
 * One note/file in the list: title and a `detail` line that changes
 * meaning by kind (a note's first line, or a file's name in search) plus
 * the trailing `meta` (edited time, path, or the open-tab hint). [current]
 * draws the ● cursor and an Open badge.
 */
@Composable
fun ListRow(
    title: String,
    meta: String,
    detail: String?,
    highlighted: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    titleMono: Boolean = false,
    detailMono: Boolean = true,
    badge: String? = null,
    current: Boolean = false,
    query: String? = null,
    matches: Int? = null,
) {
    // Read once here so the long-press lambda below can fire the haptic before calling
    // onLongPress.
    val haptic = LocalHapticFeedback.current
    val colors = TypeTheme.colors
    val type = TypeTheme.type

    // Modifier order matters here. For the open row, the padding and clip come before the
    // background, so the tint draws as a card inset by 2dp with rounded corners, and the press
    // indication is clipped the same way. The final padding comes after combinedClickable, so the
    // padded area is part of the tap target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            // The open note sits on a rounded tinted card.
            .then(
                if (current) {
                    Modifier
                        .padding(vertical = 2.dp)
                        .clip(RoundedCornerShape(10.dp))
                } else {
                    Modifier
                },
            )
            .background(
                when {
                    // The first true case wins, so a row that is both highlighted and current
                    // shows the wash rather than the current tint.
                    highlighted -> colors.wash
                    current -> colors.current
                    else -> colors.paper
                },
            )
            .combinedClickable(
                onLongClickLabel = "Options",
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onLongPress()
                },
                onClick = onClick,
            )
            // The open row carries no hairline of its own.
            .then(if (current) Modifier else Modifier.bottomHairline())
            .padding(
                horizontal = if (current) 12.dp else 4.dp,
                vertical = 14.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
    ) {
        // Only the title carries weight(1f), so it takes whatever width is left. The dot, badge,
        // match count and meta or Open pill keep their natural widths.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // ● = the note currently in the editor.
            if (current) {
                Box(
                    Modifier
                        .padding(end = 8.dp)
                        .size(7.dp)
                        .background(colors.cursor, RoundedCornerShape(50)),
                )
            }
            // query may be null. The same query is passed for the detail line, so both lines are
            // highlighted against one search.
            TText(
                text = highlighted(title, query),
                modifier = Modifier.weight(1f).padding(end = 10.dp),
                style = if (titleMono) {
                    type.text.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                } else {
                    type.body.copy(fontWeight = FontWeight.SemiBold)
                },
                color = colors.title,
                maxLines = 1,
            )
            // Any non-null string is drawn as a pill, for example "Preview · Link" from badge()
            // below.
            if (badge != null) {
                TText(
                    text = badge,
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .background(colors.badge, RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    style = type.caption.copy(fontSize = 11.sp, lineHeight = 14.sp),
                    color = colors.badgeText,
                )
            }
            // Match count, shown as "×n".
            if (matches != null) {
                // Only null hides the count. A count of 0 still renders as "×0" and is announced
                // as "0 matches".
                TText(
                    text = "×$matches",
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .background(colors.count, RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 1.dp)
                        // "×2" is read as "times two" — name it instead.
                        .semantics {
                            contentDescription =
                                if (matches == 1) "1 match" else "$matches matches"
                        },
                    style = type.textSmall.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    color = colors.countText,
                )
            }
            // The open note shows an Open badge in place of its meta.
            if (current) {
                // Because meta sits in the else branch, the open row never shows its edited time
                // or path.
                TText(
                    text = "Open",
                    modifier = Modifier
                        .background(colors.currentBadge, RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    style = type.caption.copy(fontSize = 11.sp, lineHeight = 14.sp),
                    color = colors.currentBadgeText,
                )
            } else {
                TText(
                    text = meta,
                    style = type.textSmall.copy(fontSize = 12.sp),
                    color = colors.soft,
                    maxLines = 1,
                )
            }
        }
        // isNullOrBlank covers null, empty and whitespace-only text, so each of these shows the
        // italic placeholder. The row therefore always has a second line.
        if (!detail.isNullOrBlank()) {
            TText(
                text = highlighted(detail, query),
                modifier = Modifier.widthIn(max = 640.dp),
                style = if (detailMono) type.textSmall else type.caption.copy(fontSize = 13.sp),
                color = colors.soft,
                maxLines = 1,
            )
        } else {
            TText(
                text = "No additional text",
                style = type.caption.copy(fontSize = 13.sp, fontStyle = FontStyle.Italic),
                color = colors.syntax,
            )
        }
    }
}

/**
 * The inset-grouped folder card of the note pickers: rows inside a
 * rounded, tinted group plane.
 */
@Composable
fun FolderGroup(content: @Composable ColumnScope.() -> Unit) {
    // The clip comes before the background, so the group tint follows the 12dp corners and the
    // rows drawn inside are clipped to the same shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TypeTheme.colors.group),
        content = content,
    )
}

/**
 * One folder row: glyph · name · count · chevron. [holdsCurrent] puts the
 * open note's ● here. [divider] draws an inset hairline above the row.
 */
@Composable
fun FolderRow(
    name: String,
    subtitle: String?,
    count: String,
    highlighted: Boolean,
    holdsCurrent: Boolean = false,
    divider: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val colors = TypeTheme.colors
    val type = TypeTheme.type
    Column {
        // Inset from the label column; the folder's glyph owns the leading edge.
        if (divider) {
            // The divider is a sibling above the Row, so it sits outside the clickable and
            // highlighted area. Its start padding leaves the leading edge to the folder glyph.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 46.dp)
                    .height(1.dp)
                    .background(colors.hairline),
            )
        }
        // When not highlighted the row is transparent, so the tint of the enclosing FolderGroup
        // shows through.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .background(if (highlighted) colors.wash else Color.Transparent)
                .combinedClickable(
                    onLongClickLabel = "Folder options",
                    onLongClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onLongPress()
                    },
                    onClick = onClick,
                )
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TypeIcon(TypeIcons.folder, tint = colors.inkMuted, size = 18.dp)
            Column(modifier = Modifier.weight(1f)) {
                TText(
                    text = name,
                    style = type.body.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    color = colors.title,
                    maxLines = 1,
                )
                // Optional sub-line under the folder name.
                if (subtitle != null) {
                    TText(subtitle, style = type.caption.copy(fontSize = 13.sp), color = colors.soft, maxLines = 1)
                }
            }
            if (holdsCurrent) {
                Box(
                    Modifier
                        .size(7.dp)
                        .background(colors.cursor, RoundedCornerShape(50))
                        .semantics { contentDescription = "Has the open note" },
                )
            }
            // count arrives as a ready-made string, so the caller decides its format.
            TText(text = count, style = type.textSmall, color = colors.soft, maxLines = 1)
            TText(text = "›", style = type.body.copy(fontSize = 18.sp), color = colors.syntax)
        }
    }
}

/**
 * The title+explanation block a file picker opens with.
 */
@Composable
fun SheetHeader(title: String, detail: String) {
    // The horizontal padding is the same TypeMetrics.gutter that OpensInRow uses, so both line up
    // with each other.
    Column(
        modifier = Modifier
            .padding(horizontal = TypeMetrics.gutter)
            .padding(bottom = 14.dp),
    ) {
        TText(
            text = title,
            style = TypeTheme.type.body.copy(fontWeight = FontWeight.Bold),
            maxLines = 1,
        )
        TText(
            text = detail,
            style = TypeTheme.type.textSmall,
            color = TypeTheme.colors.inkMuted,
        )
    }
}

/**
 * One-field name prompt with an optional inline error and hint beneath
 * the field. Save hands the current text to [onConfirm]; the caller checks it.
 */
@Composable
fun NameDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    hint: String? = null,
    confirmLabel: String = "Save",
    error: String? = null,
) {
    // remember has no key, so initial is read only on first composition. Later changes to initial
    // do not reset the field while the dialog stays composed.
    var value by remember { mutableStateOf(initial) }
    // Confirm passes the raw field text, untrimmed, to onConfirm. Nothing here validates it. A
    // rejection is shown by recomposing with a non-null error.
    TypeDialog(
        title = title,
        onDismiss = onDismiss,
        actions = {
            TextAction("Cancel", onClick = onDismiss)
            TextAction(confirmLabel, onClick = { onConfirm(value) }, tone = ActionTone.Primary)
        },
    ) {
        LineField(value, { value = it })
        // When both are present, the error is placed above the hint, each after an 8dp gap.
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            TText(error, style = TypeTheme.type.caption, color = TypeTheme.colors.danger)
        }
        if (hint != null) {
            Spacer(Modifier.height(8.dp))
            TText(hint, style = TypeTheme.type.caption, color = TypeTheme.colors.inkMuted)
        }
    }
}

// ---- shared display formatting ----

/**
 * "Just now" under a minute, otherwise a relative span from the platform.
 */
fun relative(time: Long): String {
    // The check is a plain difference, so a time up to 60 s ago returns "Just now", and so does
    // any time in the future, where the difference is negative. For example, 30_000 ms ago gives
    // "Just now", while 5 minutes ago goes to the platform formatter in abbreviated form with
    // minute resolution.
    if (System.currentTimeMillis() - time < 60_000) return "Just now"
    return DateUtils.getRelativeTimeSpanString(
        time,
        System.currentTimeMillis(),
        DateUtils.MINUTE_IN_MILLIS,
        DateUtils.FORMAT_ABBREV_RELATIVE,
    ).toString()
}

/**
 * Counts the runs that start with a letter or digit. Only a space and the ASCII controls '\t'
 * through '\r' end a run. Punctuation neither ends nor starts one, so "a-b" is 1 word and "-- x"
 * is 1. Other Unicode spaces do not split words. For example, "Hello,  world 42" gives 3, and ""
 * gives 0.
 */
fun wordCount(text: String): Int {
    var count = 0
    var inWord = false
    for (ch in text) {
        if (ch == ' ' || ch in '\t'..'\r') {
            inWord = false
        } else if (!inWord && ch.isLetterOrDigit()) {
            count++
            inWord = true
        }
    }
    return count
}

/**
 * Counts '\n' plus one for any non-empty text. "a" gives 1, "a\nb" gives 2, "a\n" also gives 2
 * because the trailing newline opens an empty last line, and "" gives 0.
 */
fun lineCount(text: String): Int = if (text.isEmpty()) 0 else text.count { it == '\n' } + 1

/**
 * The note row's body preview: the second non-empty trimmed line that
 * isn't a `---` rule, capped at 120 characters.
 */
fun excerpt(content: String): String =
    content.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() && it != "---" }
        .take(2)
        .toList()
        .getOrNull(1)
        ?.take(120)
        .orEmpty()

/** detail for file lists/headers: lines matter for code, words for prose. */
fun fileDetail(note: Note): String =
    if (note.isCode) "${lineCount(note.content)} lines · edited ${relative(note.updatedAt)}"
    else "${wordCount(note.content)} words · edited ${relative(note.updatedAt)}"

/**
 * label becomes the ClipData's description and text becomes its single plain-text item. This
 * replaces whatever the primary clip held before.
 */
fun copyText(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)!!
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

/**
 * System share sheet: the user picks the destination.
 */
fun share(context: Context, title: String, text: String) {
    // title is sent both as the message subject and, below, as the chooser's heading.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // Wrapping the intent in createChooser shows the picker each time rather than going straight
    // to a saved default app.
    context.startActivity(Intent.createChooser(intent, title))
}

/**
 * The relative edit time alone.
 */
fun meta(note: Note): String = relative(note.updatedAt)

/**
 * A row's badge: "Preview" for a non-code note that opens in preview,
 * and "Link"/"Web" for a private/public published page; null if neither.
 */
fun badge(note: Note, page: PublishedPage? = null): String? {
    // A code note never gets "Preview", even when its opensInPreview flag is set.
    val opensInPreview = note.opensInPreview && !note.isCode
    // Parts are joined with " · ". A non-code preview note with a private page gives "Preview ·
    // Link". A code note with a public page gives "Web". With neither part, the joined string is
    // empty and ifEmpty turns it into null.
    return listOfNotNull(
        when {
            opensInPreview -> "Preview"
            else -> null
        },
        page?.let { if (it.private) "Link" else "Web" },
    ).joinToString(" · ").ifEmpty { null }
}

/** "Opens in ⟨Writing | Preview⟩" — the per-note switch. */
@Composable
fun OpensInRow(preview: Boolean, onChange: (Boolean) -> Unit) {
    // Hairline draws across the full width above the row. Only the row itself is inset by the
    // gutter.
    Column(modifier = Modifier.fillMaxWidth()) {
        Hairline()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = TypeMetrics.gutter),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TText("Opens in", modifier = Modifier.weight(1f))
            // The options are ordered false then true, so "Writing" is shown first and "Preview"
            // second. onChange receives the chosen Boolean.
            SegmentedText(
                options = listOf(false, true),
                selected = preview,
                label = { if (it) "Preview" else "Writing" },
                onSelect = onChange,
            )
        }
    }
}

/**
 * The publish modal: a private/public segment that tells you what the
 * choice means, an optional password for a private page, and — for an
 * already live private page — "make a new link". On a live page that
 * already has a password, a blank password field keeps the current one.
 */
@Composable
fun PublishDialog(
    title: String,
    current: PublishedPage?,
    onDismiss: () -> Unit,
    onPublish: (PageAccess, newSecret: Boolean) -> Unit,
) {
    val colors = TypeTheme.colors
    // A new page starts as private with no password. A live page starts from its current
    // visibility, with the password toggle on only if it already has one. Neither value is keyed,
    // so a changed current does not reset them.
    var isPrivate by remember { mutableStateOf(current?.private ?: true) }
    var usePassword by remember { mutableStateOf(current?.hasPassword == true) }
    // The field always starts blank, and the existing password is never loaded into it.
    var password by remember { mutableStateOf("") }
    var newLink by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Editing a live password-protected private page without a new link:
    // a blank field means keep the existing password.
    val keepsPassword = current != null && current.private && current.hasPassword && !newLink

    TypeDialog(
        title = if (current == null) "Publish “$title”" else "Update “$title”",
        onDismiss = onDismiss,
        actions = {
            TextAction("Cancel", onClick = onDismiss)
            TextAction(
                if (current == null) "Publish" else "Update",
                tone = ActionTone.Primary,
                onClick = {
                    when {
                        // The branches are checked in order. Public ignores the password and
                        // new-link state entirely and always sends newSecret = false. If newLink
                        // was left on before switching to Public, it is dropped here.
                        !isPrivate -> onPublish(PageAccess.Public, false)
                        // Private with the password toggle off sends Link with an empty string,
                        // which differs from the null sent by the next branch.
                        !usePassword -> onPublish(PageAccess.Link(""), newLink)
                        // A blank field sends Link(null) only when keepsPassword holds. Since
                        // keepsPassword requires !newLink, turning on "Make a new link" makes a
                        // blank password fall through to the length check.
                        password.isEmpty() && keepsPassword -> onPublish(PageAccess.Link(null), newLink)
                        // Only length is checked: "abc" sets the error and publishes nothing,
                        // while "abcd" publishes. The error stays until the visibility, the
                        // password toggle or the field changes. Toggling newLink does not clear
                        // it.
                        password.length < 4 -> errorText = "Use at least 4 characters."
                        else -> onPublish(PageAccess.Link(password), newLink)
                    }
                },
            )
        },
    ) {
        // The options are ordered true then false, so "Private link" is shown first.
        SegmentedText(
            options = listOf(true, false),
            selected = isPrivate,
            label = { if (it) "Private link" else "Public" },
            onSelect = { isPrivate = it; errorText = null },
        )
        Spacer(Modifier.height(4.dp))
        TText(
            text = if (isPrivate) {
                "Encrypted on this phone. Only people with the full link can open it, and it isn't listed on your site."
            } else {
                "Anyone can read it, and it's listed on your site's front page."
            },
            style = TypeTheme.type.caption,
            color = colors.inkMuted,
        )

        if (isPrivate) {
            Spacer(Modifier.height(8.dp))
            ToggleRow(
                label = "Also require a password",
                checked = usePassword,
                onChange = { usePassword = it; errorText = null },
            )
            // Turning the toggle off only hides the field. The typed password stays in state and
            // is used again if the toggle is turned back on.
            if (usePassword) {
                LineField(
                    value = password,
                    onChange = { password = it; errorText = null },
                    placeholder = if (keepsPassword) "Keep the current password" else "Password",
                    password = true,
                )
                Spacer(Modifier.height(6.dp))
                TText(
                    "Send it separately from the link, e.g. in another app.",
                    style = TypeTheme.type.caption,
                    color = colors.inkMuted,
                )
            }
            // Only shown for a page that is already private. A public page becoming private gets
            // the move notice below instead.
            if (current?.private == true) {
                ToggleRow(
                    label = "Make a new link",
                    checked = newLink,
                    onChange = { newLink = it },
                )
                if (newLink) {
                    TText(
                        "The old link stops getting updates. People who saved the old version may still have it.",
                        style = TypeTheme.type.caption,
                        color = colors.inkMuted,
                    )
                }
            }
        }

        // Flipping a live page's visibility publishes it under a new address.
        if (current != null && current.private != isPrivate) {
            // Shown whenever a live page's chosen visibility differs from its current one, in
            // either direction.
            Spacer(Modifier.height(8.dp))
            TText(
                "This moves the page to a new address; the old link stops working.",
                style = TypeTheme.type.caption,
                color = colors.inkMuted,
            )
        }
        // The error goes last, below every other control, so it appears under whatever input
        // raised it.
        errorText?.let {
            Spacer(Modifier.height(6.dp))
            TText(it, style = TypeTheme.type.caption, color = colors.danger)
        }
    }
}
