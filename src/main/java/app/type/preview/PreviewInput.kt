package app.type.preview

import app.type.markdown.FileKinds
import app.type.data.NotesRepository
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the JSON payload the preview page expects from a note.
 *
 * A note inside a folder brings all of that folder's files into the file map.
 * Code files from the components folder are added under `components/` and
 * listed separately.
 */
object PreviewInput {

    /**
     * @param font font settings passed to the preview as-is (or null).
     */
    suspend fun build(
        repo: NotesRepository,
        noteId: Long,
        dark: Boolean,
        allowNetwork: Boolean,
        keepLineBreaks: Boolean = true,
        font: JSONObject? = null,
        margins: Pair<Int, Int> = Pair(24, 24)
    ): Result {
        // A missing note gives no payload, only a problem message.
        val note = repo.get(noteId) ?: return Result(null, "", "This file no longer exists.")

        val files = JSONObject()
        val folder = note.folderId?.let { repo.folder(it) }
        var entry: String? = null
        if (folder == null) {
            entry = "note.mdx"
            files.put(entry, note.content)
        } else {
            for (sibling in repo.folderFiles(folder.id)) {
                val path = "${folder.name}/${sibling.fileName}"
                files.put(path, sibling.content)
                // A code note is never the entry itself; it is still added to the file map.
                if (sibling.id == note.id && !note.isCode) entry = path
            }
            if (entry == null) {
                // Falls back to an index.mdx (any letter case), then to any non-code file.
                entry = files.keys().asSequence().firstOrNull { it.endsWith("/index.mdx", true) }
                    ?: files.keys().asSequence().firstOrNull { !FileKinds.isCode(it) }
            }
        }
        // Reached only when the folder is empty or holds only code files.
        if (entry == null) {
            return Result(null, note.displayTitle,
                "Add an index.mdx to this folder to preview its components.")
        }

        // Code files in the components folder become importable components.
        val components = JSONArray()
        repo.componentsFolder()?.let { comp ->
            for (cf in repo.folderFiles(comp.id)) {
                if (cf.isCode) {
                    val path = "components/${cf.fileName}"
                    // put replaces, so a components file overwrites a folder file at the same
                    // path.
                    files.put(path, cf.content)
                    components.put(path)
                }
            }
        }

        // Re-read the note to pick the title.
        val latest = repo.get(noteId)
        // A code note inside a folder takes the folder name. If the note was deleted since the
        // first read, the title is empty.
        val title = latest?.let { (if (it.isCode && folder != null) folder.name else null) ?: it.displayTitle } ?: ""
        val payload = JSONObject()
            .put("files", files)
            .put("entry", entry)
            .put("components", components)
            .put("dark", dark)
            .put("allowNetwork", allowNetwork)
            .put("keepLineBreaks", keepLineBreaks)
            .put("font", font ?: JSONObject.NULL)
            .put("title", title)
            .put("margins", JSONArray().put(margins.first).put(margins.second))
        return Result(payload, title)
    }

    data class Result(
        val json: JSONObject?,
        val title: String,
        val problem: String? = null
    )
}
