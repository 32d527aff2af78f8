package app.type.notes

import app.type.data.Folder
import app.type.data.NotesRepository
import app.type.markdown.FileKinds

internal class CreateFileAction(
    private val kind: NewKind,
    private val raw: String,
    private val onOpen: (Long) -> Unit,
    private val repo: NotesRepository,
    private val folder: Folder
) {
    // Name it right so the app recognizes the format (a ".jsx" file becomes
    // a component named after it).
    suspend operator fun invoke() = run {
        // For JSX, names without a code extension get ".jsx"; "Card" becomes "Card.jsx", blank
        // becomes "Component.jsx".
        val name = if (kind == NewKind.JSX && !FileKinds.isCode(raw))
            "${(raw.trim().takeIf { it.isNotEmpty() } ?: "Component")}.jsx" else raw
        // Only JSX files get a template body; others start empty.
        val body = if (kind == NewKind.JSX) FileKinds.componentTemplate(name) else ""
        val id = repo.createFile(folder.id, name, body)
        onOpen(id)
    }
}
