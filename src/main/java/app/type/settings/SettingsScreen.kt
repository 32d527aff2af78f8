/*
 * Compose screens that show the current AppSettings and turn each control into a suspend write on
 * SettingsRepository. Values flow in as a settings snapshot from the caller, and changes flow out
 * through the repository; the screen keeps no copy of its own, so a control shows its new value
 * only once the caller recomposes with fresh settings. Settings writes run on a coroutine scope
 * tied to composition. Imports and exports run on the caller's appScope and report through one
 * ToastState. Every page shares the Page layout.
 */
package app.type.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.type.data.AppSettings
import app.type.data.EditorFont
import app.type.data.LaunchMode
import app.type.data.ScrollHelperMode
import app.type.data.SettingsRepository
import app.type.data.ThemeMode
import app.type.editor.EditorAction
import app.type.files.MdxFiles
import app.type.ui.FontSpec
import app.type.ui.design.Header
import app.type.ui.design.LargeTitle
import app.type.ui.design.RowValue
import app.type.ui.design.SectionLabel
import app.type.ui.design.SegmentedText
import app.type.ui.design.SettingRow
import app.type.ui.design.Stepper
import app.type.ui.design.TText
import app.type.ui.design.TextAction
import app.type.ui.design.Toast
import app.type.ui.design.ToggleRow
import app.type.ui.design.ToastState
import app.type.ui.design.TypeMetrics
import app.type.ui.design.TypeTheme
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* Settings, Fonts and Licenses: table-style pages built on [Page]. Settings surfaces
 * the typography, theme, writing defaults, and the importers (file, folder, and the
 * reverse-export); Fonts picks the writing or preview family, each line drawn in its own. */

@Composable
fun SettingsScreen(
  settings: AppSettings,
  repo: SettingsRepository,
  onBack: () -> Unit,
  onEditToolbar: (popup: Boolean) -> Unit,
  onFont: (preview: Boolean) -> Unit,
  onLicenses: () -> Unit,
  // Imports land in `files`. The Files section is hidden when it's null.
  files: MdxFiles? = null,
  // Opens sync. The row is omitted when null; syncLabel is shown beside it.
  onSync: (() -> Unit)? = null,
  syncLabel: String = "Off",
  // Restores the introduction. The row is omitted when null.
  onRestoreIntro: (() -> Unit)? = null,
  // Opens the Publishing screen. Omitted when null; publishLabel is shown beside it.
  onPublishing: (() -> Unit)? = null,
  publishLabel: String = "Off",
  // Runs imports and exports, so leaving the screen doesn't stop one partway.
  appScope: CoroutineScope,
) {
  // This scope is cancelled when SettingsScreen leaves composition. A running settings write is
  // then stopped partway.
  val scope = rememberCoroutineScope()
  // One toast state serves the import, folder-import and export callbacks and the restore row. The
  // Toast drawn at the end of the Box displays it.
  val toast = remember { ToastState() }
  // OpenMultipleDocuments returns an empty list when the picker is cancelled. That case and a null
  // `files` both launch nothing.
  val importer =
    rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
      val f = files
      if (f != null && uris.isNotEmpty()) appScope.launch { importNotes(f, uris, toast) }
    }
  // OpenDocumentTree returns null on cancel, which is ignored. `launch(null)` opens the picker
  // with no preset starting folder.
  val folderImporter =
    rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
      val f = files
      if (f != null && tree != null) appScope.launch { importFolder(toast, f, tree) }
    }
  // The reverse: everything out into a chosen folder.
  val exporter =
    rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
      val f = files
      // Same guard as the folder import: a cancelled picker or a missing `files` starts no export.
      if (f != null && tree != null) appScope.launch { exportNotes(toast, f, tree) }
    }

  // The numbers the toolbar rows show: the saved order when there is one, the default
  // set until then.
  val barTools = (settings.bottomToolbar?.let { EditorAction.fromIds(it) } ?: EditorAction.DEFAULT_TOOLBAR).size
  val popTools = (settings.popupToolbar?.let { EditorAction.fromIds(it) } ?: EditorAction.DEFAULT_POPUP).size

  // The Box lets the Toast overlay the page.
  Box(Modifier.fillMaxSize(), Alignment.TopStart) {
  // The back action is labelled "Notes", so this page sits under the notes screen.
  Page("Settings", "Notes", onBack) {
      SectionLabel("Appearance")
      SettingRow("Theme") {
        // Each segment is an enum entry labelled by the `label` overload for its type. A tap sends
        // the picked entry to the repository.
        SegmentedText(
          ThemeMode.entries,
          settings.theme,
          ::label,
          onSelect = { settingsSet(scope, repo) { setTheme(it) } },
        )
      }
      SettingRow("Writing font", onClick = { onFont(false) }) {
        RowValue(FontSpec.of(settings.font).label, style = TypeTheme.type.text)
      }
      SettingRow("Preview font", onClick = { onFont(true) }) {
        RowValue(FontSpec.of(settings.previewFont).label, style = TypeTheme.type.text)
      }
      SettingRow("Text size") {
        // The value is rounded for display, so a size of 16.6 reads "17". Each step passes the
        // repository and the settings snapshot from this composition to a helper that computes the
        // next size.
        Stepper(
          value = settings.fontSize.roundToInt().toString(),
          onMinus = { settingsSet(scope, repo) { decreaseFontSize(this, settings) } },
          onPlus = { settingsSet(scope, repo) { increaseFontSize(this, settings) } },
          description = "text size",
        )
      }
      SettingRow("Line spacing") {
        Stepper(
          value = "%.1f".format(settings.lineSpacing),
          onMinus = { settingsSet(scope, repo) { decreaseLineSpacing(settings) } },
          onPlus = { settingsSet(scope, repo) { increaseLineSpacing(settings) } },
          description = "line spacing",
        )
      }

      SectionLabel("Writing")
      SettingRow("On launch, open") {
        SegmentedText(
          LaunchMode.entries,
          settings.launchMode,
          ::label,
          onSelect = { settingsSet(scope, repo) { setLaunchMode(it) } },
        )
      }
      ToggleRow("Spell check", settings.spellCheck) { settingsSet(scope, repo) { setSpellCheck(it) } }
      ToggleRow("Continue lists on Enter", settings.listContinuation) {
        settingsSet(scope, repo) { setListContinuation(it) }
      }
      SettingRow("Scroll helper") {
        // Only LEFT and RIGHT get their own names; every other mode reads "Off".
        SegmentedText(
          ScrollHelperMode.entries,
          settings.scrollHelper,
          { it -> when (it) { ScrollHelperMode.LEFT -> "Left"; ScrollHelperMode.RIGHT -> "Right"; else -> "Off" } },
          onSelect = { settingsSet(scope, repo) { setScrollHelper(it) } },
        )
      }

      SectionLabel("Preview")
      ToggleRow("Keep line breaks as written", settings.previewLineBreaks) {
        settingsSet(scope, repo) { setPreviewLineBreaks(it) }
      }
      TText(
        "On: each new line and blank line shows in Preview as in Writing. Off: " +
          "standard Markdown, where lines without a blank line between them join " +
          "into one paragraph.",
        Modifier.padding(top = 4.dp, bottom = 8.dp),
        TypeTheme.type.caption,
        TypeTheme.colors.inkMuted,
      )
      ToggleRow("Load packages from esm.sh", settings.previewNetwork) {
        settingsSet(scope, repo) { setPreviewNetwork(it) }
      }
      TText(
        "Lets MDX import npm packages, e.g. import confetti from 'canvas-confetti'. " +
          "Your files never leave the phone.",
        Modifier.padding(top = 4.dp),
        TypeTheme.type.caption,
        TypeTheme.colors.inkMuted,
      )

      SectionLabel("Toolbars")
      ToggleRow("Bottom toolbar", settings.showToolbar) {
        settingsSet(scope, repo) { setShowToolbar(it) }
      }
      SettingRow("Toolbar rows") {
        // The stored row count is an Int, and any value other than 1 is labelled "Two".
        SegmentedText(
          listOf(1, 2),
          settings.toolbarRows,
          { if (it == 1) "One" else "Two" },
          onSelect = { settingsSet(scope, repo) { setToolbarRows(it) } },
        )
      }
      SettingRow("Edit bottom toolbar", onClick = { onEditToolbar(false) }) {
        RowValue("$barTools tools")
      }
      SettingRow("Edit selection popup", onClick = { onEditToolbar(true) }) {
        RowValue("$popTools tools")
      }

      // Sync and Publishing each appear only when their callback is given. The label strings
      // beside them come from the caller.
      if (onSync != null) {
        SectionLabel("Sync")
        SettingRow("Encrypted sync", onClick = onSync) { RowValue(syncLabel) }
      }

      if (onPublishing != null) {
        SectionLabel("Publishing")
        SettingRow("Publish to the web", onClick = onPublishing) { RowValue(publishLabel) }
      }

      // All three file rows need `files`, so the section is hidden as a whole rather than row by
      // row.
      if (files != null) {
        SectionLabel("Files")
        SettingRow(
          "Import files",
          onClick = { importer.launch(arrayOf("*/*")) },
        ) { RowValue(".mdx .md .jsx") }
        SettingRow(
          "Import a folder",
          onClick = { folderImporter.launch(null) },
        ) {}
        SettingRow(
          "Export everything",
          onClick = { exporter.launch(null) },
        ) { RowValue("to a folder") }
      }

      SectionLabel("About")
      if (onRestoreIntro != null) {
        // The toast is shown as soon as `onRestoreIntro` returns, with no result checked.
        SettingRow(
          "Restore introduction",
          onClick = { onRestoreIntro(); toast.show("Introduction restored") },
        ) {}
      }
      SettingRow("Font licenses", onClick = onLicenses) {}

      TText(
        "Type is a focused MDX writer. The syntax stays visible and is styled where it is.",
        Modifier.padding(top = 16.dp),
        TypeTheme.type.caption,
        TypeTheme.colors.inkMuted,
      )
    }
    // Placed after Page inside the Box, so it draws on top of the page content.
    Toast(toast)
  }
}

/**
 * The two `label` overloads are chosen by parameter type where `::label` is passed to
 * SegmentedText. Because `when` has no else branch, adding an enum entry breaks the build until it
 * is given a label.
 */
private fun label(t: ThemeMode) = when (t) {
  ThemeMode.SYSTEM -> "System"
  ThemeMode.LIGHT -> "Light"
  ThemeMode.DARK -> "Dark"
}
private fun label(l: LaunchMode) = when (l) {
  LaunchMode.NEW_NOTE -> "New note"
  LaunchMode.LAST_NOTE -> "Last note"
}

/** Launches a settings write on [scope] against [repo]. */
private fun settingsSet(scope: CoroutineScope, repo: SettingsRepository, write: suspend SettingsRepository.() -> Unit) {
  scope.launch { repo.write() }
}

/** A pick-list of the bundled families, each drawn in itself. */
@Composable
fun FontScreen(
  selected: EditorFont,
  repo: SettingsRepository,
  onBack: () -> Unit,
  preview: Boolean = false,
) {
  // Needed for `typeface(context)`, which loads each bundled family.
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val c = TypeTheme.colors
  // Each row's family is built once, not on every recomposition.
  val faces = remember {
    // `remember` has no keys, so this map is built once for as long as FontScreen stays in
    // composition. Each FontSpec entry is paired with its FontFamily.
    FontSpec.entries.associateWith { FontFamily(it.typeface(context)) }
  }
  // `scroll = false` because the LazyColumn scrolls by itself. Nesting it inside Page's
  // verticalScroll would give it an unbounded height in the same direction.
  Page(if (preview) "Preview font" else "Writing font", "Settings", onBack, scroll = false) {
    LazyColumn(Modifier.fillMaxSize()) {
      items(FontSpec.entries) { spec ->
        val active = spec == FontSpec.of(selected)
        Row(
          Modifier.fillMaxWidth()
            .clickable {
              // A tap writes either the preview or the writing font, chosen by the `preview` flag.
              // The screen stays open, and the highlight moves once the caller passes a new
              // `selected`.
              scope.launch {
                if (preview) repo.setPreviewFont(spec.font) else repo.setFont(spec.font)
              }
            }
            .padding(vertical = 14.dp),
        ) {
          // `weight(1f)` lets the name take the free width and pushes the sample to the row's end.
          TText(spec.label, Modifier.weight(1f), TextStyle(fontSize = 17.sp), c.ink)
          TText(
            "Aa",
            Modifier,
            TextStyle(
              fontSize = 18.sp,
              fontFamily = faces[spec],
              fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
            ),
            if (active) c.action else c.inkMuted,
          )
        }
        // A hairline divider follows every row, including the last one.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.hairline))
      }
    }
  }
}

/** The licenses of the bundled typefaces, read from the app's licenses assets. */
@Composable
fun LicensesScreen(onBack: () -> Unit) {
  val context = LocalContext.current
  val licenses = remember {
    // Asset names are sorted alphabetically, then stripped of their last extension, so "OFL.txt"
    // becomes "OFL". A name without a dot is kept whole, and a null listing gives no sections. The
    // files are read once, when the screen enters composition.
    context.assets.list("licenses")
      ?.sorted()
      ?.map { file ->
        file.substringBeforeLast('.') to
          context.assets.open("licenses/$file").bufferedReader().use { it.readText() }
      }
      ?: emptyList()
  }
  // Licenses use the default `scroll = true`, since plain texts inside a Column need Page's
  // scroll.
  Page("Font licenses", "Settings", onBack) {
    // Page provides the scroll.
    licenses.forEach { (name, text) ->
      SectionLabel(name)
      TText(
        text,
        Modifier,
        TypeTheme.type.textSmall.copy(fontWeight = FontWeight.Normal, fontSize = 12.sp),
        TypeTheme.colors.inkMuted,
      )
    }
  }
}

/** The table-style page shared by Settings, Fonts and Licenses: a header with a back
 *  action, a large title, and the content below. */
@Composable
fun Page(
  title: String,
  back: String,
  onBack: () -> Unit,
  trailing: @Composable () -> Unit = {},
  scroll: Boolean = true,
  content: @Composable ColumnScope.() -> Unit,
) {
  // The outer column fills the screen on the paper colour, clears the status bar and applies the
  // side gutter. Everything inside inherits these.
  Column(
    Modifier
      .fillMaxSize()
      .background(TypeTheme.colors.paper)
      .statusBarsPadding()
      .padding(horizontal = TypeMetrics.gutter),
  ) {
    // The back label is the parent page's name prefixed with "‹". `trailing` defaults to empty,
    // which no screen here overrides.
    Header(
      leading = { TextAction("‹ $back", onBack) },
      trailing = { trailing() },
      modifier = Modifier.padding(top = 8.dp),
    )
    // The title sits above the weighted content column, so it stays fixed while the content below
    // scrolls.
    LargeTitle(title)
    // weight(1f): the content takes the space left under the title, and scrolls
    // when [scroll] is set.
    Column(
      Modifier
        .fillMaxWidth()
        .weight(1f)
        .then(if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier)
        .navigationBarsPadding()
        .padding(bottom = 32.dp),
      content = content,
    )
  }
}
