package app.type.editor

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import app.type.data.NotesRepository
import app.type.markdown.ComponentInfo
import app.type.markdown.JsxComponents
import app.type.ui.design.TypeFonts
import app.type.ui.design.TypeTheme

/**
 * Per-glyph styling for the editing icons:
 * bold is rendered heavy, italic leans, strikethrough sits struck — all in Quattro.
 */
@Composable
fun glyphStyle(action: EditorAction): TextStyle {
    // 15sp reaches only the else branch; every listed action sets its own size.
    val base = TypeTheme.type.action.copy(fontSize = 15.sp, fontFamily = TypeFonts.quattro)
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
            if (n.isCode) out += JsxComponents.exports(n.fileName!!, n.content, "components", isComponentsFolder = true)
        }
    }
    // With no folder id, or no folder found, only shared components are returned.
    val folder = noteFolderId?.let { repo.folder(it) }
    // A folder flagged as components is not scanned again with isComponentsFolder = false.
    if (folder != null && !folder.isComponents) {
        repo.folderFiles(folder.id).forEach { n ->
            if (n.isCode) out += JsxComponents.exports(n.fileName!!, n.content, folder.name, isComponentsFolder = false)
        }
    }
    // distinctBy keeps the first entry per name, and the shared folder is read first, so its
    // components win over same-named ones in the note's folder.
    return out.distinctBy { it.name }
}
