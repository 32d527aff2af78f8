package app.type.data

import android.content.Context
import app.type.markdown.FileKinds
import app.type.markdown.NoteFiles
import kotlinx.coroutines.flow.Flow

/** Builds a [NotesRepository] backed by the app database. */
fun NotesRepository(context: Context): NotesRepository = NotesRepository(TypeDatabase.get(context).notes())

class NotesRepository(private val dao: NoteDao) {

    // Reads.
    val notes: Flow<List<Note>> = dao.observeAll()
    val rootNotes: Flow<List<Note>> = dao.observeRoot()
    val folders: Flow<List<FolderSummary>> = dao.observeFolders()

    fun filesIn(folderId: Long): Flow<List<Note>> = dao.observeIn(folderId)
    fun observeFolder(id: Long): Flow<Folder?> = dao.observeFolder(id)

    suspend fun get(id: Long): Note? = dao.get(id)
    suspend fun mostRecent(): Note? = dao.mostRecent()

    // Snapshot reads.
    suspend fun all(): List<Note> = dao.getAll()
    suspend fun rootNotes(): List<Note> = dao.rootNotes()
    suspend fun folder(id: Long): Folder? = dao.folder(id)
    suspend fun allFolders(): List<Folder> = dao.folders()
    suspend fun folderFiles(folderId: Long): List<Note> = dao.filesIn(folderId)

    /** Creates a note and returns its id. */
    suspend fun create(content: String = "", title: String? = null): Long {
        return dao.insert(
            Note(
                customTitle = title,
                content = content,
            ),
        )
    }

    /** Autosave — bumps the note's and its folder's timestamps. */
    suspend fun saveContent(id: Long, content: String) {
        val now = System.currentTimeMillis()
        dao.updateContent(id, content, now)
        dao.touchFolderOf(id, now)
    }

    suspend fun rename(id: Long, title: String?) {
        // A blank or whitespace-only title is stored as null.
        val clean = title?.trim()?.takeIf { it.isNotEmpty() }
        dao.updateTitle(id, clean)
    }

    suspend fun setOpensInPreview(id: Long, preview: Boolean) {
        dao.setOpensInPreview(id, preview)
    }

    /** Duplicates the note and returns the new copy's id. */
    suspend fun duplicate(id: Long): Long? {
        val source = dao.get(id) ?: return null
        val now = System.currentTimeMillis()
        // A note with a file name is expected to sit in a folder. If folderId is null here, the !!
        // throws.
        val copyFileName = source.fileName?.let { name ->
            uniqueFileName(source.folderId!!, copyName(name))
        }
        return dao.insert(
            source.copy(
                id = 0,
                customTitle = source.customTitle?.let { "$it copy" },
                createdAt = now,
                updatedAt = now,
                fileName = copyFileName,
                // The copy gets its own uid.
                uid = newUid(),
            ),
        )
    }

    suspend fun delete(id: Long) {
        // Leave a tombstone for the note's uid before deleting it.
        dao.get(id)?.uid?.let { dao.putTombstone(Tombstone(it, System.currentTimeMillis())) }
        dao.delete(id)
    }

    /** Re-inserts a deleted note, clearing its tombstone. */
    suspend fun restore(note: Note): Long {
        note.uid?.let { dao.clearTombstone(it) }
        return dao.insert(note.copy(updatedAt = System.currentTimeMillis()))
    }

    /** Returns the components folder's id, creating it once. */
    suspend fun ensureComponentsFolder(): Long {
        // Fixed timestamps of 0 and the uid "components" give this folder the same identity on
        // every device.
        dao.folderNamed(Folder.COMPONENTS)?.let { return it.id }
        return dao.insertFolder(
            Folder(name = Folder.COMPONENTS, createdAt = 0, updatedAt = 0, uid = Folder.COMPONENTS_UID),
        )
    }

    /** The components folder, if it exists. */
    suspend fun componentsFolder(): Folder? = dao.folderNamed(Folder.COMPONENTS)

    /** Creates a folder with a unique name; returns its id. */
    suspend fun createFolder(name: String): Long {
        val base = cleanFolderName(name)
        var candidate = base
        var n = 2
        // The base name stays fixed and only the number grows: with "Work" and "Work 2" taken, the
        // result is "Work 3".
        while (dao.folderNamed(candidate) != null) candidate = "$base $n".also { n++ }
        return dao.insertFolder(Folder(name = candidate))
    }

    /** Returns false when another folder already has the name. */
    suspend fun renameFolder(id: Long, name: String): Boolean {
        val clean = cleanFolderName(name)
        val taken = dao.folderNamed(clean)
        if (taken != null && taken.id != id) return false
        dao.renameFolder(id, clean)
        return true
    }

    /**
     * Deletes the folder and its files, tombstoning their uids, and returns
     * them for [restoreFolder].
     */
    suspend fun deleteFolder(id: Long): Pair<Folder, List<Note>>? {
        val folder = dao.folder(id) ?: return null
        val files = dao.filesIn(id)
        val now = System.currentTimeMillis()
        (files.mapNotNull { it.uid } + listOfNotNull(folder.uid))
            .forEach { dao.putTombstone(Tombstone(it, now)) }
        // Files are removed before their folder, so no file is left pointing at a deleted folder.
        dao.deleteIn(id)
        dao.deleteFolder(id)
        return folder to files
    }

    suspend fun restoreFolder(folder: Folder, files: List<Note>) {
        val now = System.currentTimeMillis()
        (files.mapNotNull { it.uid } + listOfNotNull(folder.uid))
            .forEach { dao.clearTombstone(it) }
        // The folder may come back under a new id, so the files are pointed at restoredId rather
        // than their old folderId.
        val restoredId = dao.insertFolder(folder.copy(updatedAt = now))
        dao.insertAll(files.map { it.copy(folderId = restoredId, updatedAt = now) })
    }

    /** Creates a file in the folder under a unique name; returns its id. */
    suspend fun createFile(folderId: Long, fileName: String, content: String = ""): Long {
        val cleaned = uniqueFileName(folderId, fileName)
        val now = System.currentTimeMillis()
        dao.touchFolder(folderId, now)
        return dao.insert(
            Note(
                content = content,
                folderId = folderId,
                fileName = cleaned,
                createdAt = now,
            ),
        )
    }

    /**
     * Renames a folder file, keeping its extension. False when the name is
     * taken within the folder.
     */
    suspend fun renameFile(id: Long, fileName: String): Boolean {
        val note = dao.get(id) ?: return false
        val folderId = note.folderId ?: return false
        // Without an extension, fall back to mdx.
        val ext = NoteFiles.extensionOf(note.fileName.orEmpty()).ifEmpty {
            "mdx"
        }
        val cleaned = cleanFileName(fileName, ext)
        // The clash check ignores case and skips the file being renamed, so changing only the
        // letter case is allowed.
        val clash = dao.filesIn(folderId).any { it.id != id && it.fileName.equals(cleaned, true) }
        if (clash) return false
        dao.updateFileName(id, cleaned)
        return true
    }

    /**
     * Moves a note to the root (folderId = null) or into a folder.
     * Code files never move to the root.
     */
    suspend fun moveTo(id: Long, folderId: Long?) {
        val note = dao.get(id) ?: return
        if (note.folderId == folderId) return
        if (folderId == null) {
            // Code files stay in their folder, and the call does nothing.
            if (note.isCode) return
            dao.move(id, null, null)
        } else {
            // Root notes may have no file name, so one is built from the display title.
            val desired = note.fileName ?: "${note.displayTitle}.mdx"
            dao.move(id, folderId, uniqueFileName(folderId, desired))
            dao.touchFolder(folderId, System.currentTimeMillis())
        }
    }

    /**
     * The desired name is cleaned, then split into stem and extension. Taken names are the
     * folder's current file names lowercased, so "Plan.mdx" and "plan.mdx" count as the same name.
     */
    suspend fun uniqueFileName(folderId: Long, desired: String): String =
        NoteFiles.fileNameFor(
            title = cleanFileName(desired).substringBeforeLast('.'),
            taken = dao.filesIn(folderId).mapNotNullTo(mutableSetOf()) { it.fileName?.lowercase() },
            extension = NoteFiles.extensionOf(cleanFileName(desired)),
        )

    // ── Sync merge ──

    /** Whether any note (alive) carries this uid. */
    suspend fun hasUid(uid: String): Boolean = dao.noteByUid(uid) != null

    /**
     * Inserts a synced note, giving it a unique file name when it has both
     * a folder and a file name.
     */
    suspend fun insertSeed(
        uid: String,
        content: String,
        folderId: Long?,
        fileName: String?,
        at: Long,
    ): Long {
        // Clearing the tombstone first lets a uid that was deleted earlier come back as a live
        // note.
        dao.clearTombstone(uid)
        // A unique name is made only when both folder and file name are given. Otherwise the note
        // has no file name.
        val uniqueName = if (folderId == null || fileName == null) null else uniqueFileName(folderId, fileName)
        return dao.insert(
            Note(
                uid = uid,
                content = content,
                createdAt = at,
                updatedAt = at,
                folderId = folderId,
                fileName = uniqueName,
            ),
        )
    }

    /**
     * Replaces a note's content with remote text when nothing was edited
     * since [untouchedSince].
     */
    suspend fun refreshSeed(uid: String, content: String, untouchedSince: Long, at: Long) {
        val note = dao.noteByUid(uid) ?: return
        // Skips the update when the note was edited after untouchedSince, so remote text never
        // overwrites a local edit. Identical content is also skipped, so updatedAt is not bumped
        // for nothing.
        if (note.updatedAt > untouchedSince || note.content == content) return
        dao.update(
            note.copy(content = content, updatedAt = at),
        )
    }

    /** Inserts a synced folder, or returns the one that already has this uid. */
    suspend fun seedFolder(uid: String, name: String, at: Long): Long {
        // Looking up by uid first makes repeated seeding of the same folder return the existing id
        // instead of inserting a duplicate.
        dao.folderByUid(uid)?.let { return it.id }
        // The tombstone is cleared before insert so the re-seeded folder is not treated as
        // deleted.
        dao.clearTombstone(uid)
        // Name clash: append a number, like local folder creation.
        var candidate = name
        var n = 2
        while (dao.folderNamed(candidate) != null) {
            candidate = "$name ${n++}"
        }
        return dao.insertFolderRaw(Folder(name = candidate, createdAt = at, updatedAt = at, uid = uid))
    }

    // ── naming helpers ──

    private fun copyName(fileName: String): String {
        val ext = NoteFiles.extensionOf(fileName)
        val stem = fileName.substringBeforeLast('.')
        // Code files get "Copy" joined to the stem, as in "ButtonCopy.tsx". Other files get "
        // copy", as in "Plan copy.mdx".
        val suffix = if (FileKinds.isCode(fileName)) "Copy." else " copy."
        return stem + suffix + ext
    }

    private fun cleanFolderName(name: String): String =
        name.replace(Regex("""[\\/:*?"<>|]"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .ifEmpty { "Folder" }
            .take(60)

    private fun cleanFileName(name: String, defaultExtension: String = "mdx"): String {
        val cleaned = name.replace(Regex("""[\\/:*?"<>|]"""), " ").trim().ifEmpty { "Untitled" }
        // A name whose extension is not in IMPORTABLE gets the default appended, so "Plan" becomes
        // "Plan.mdx".
        return if (NoteFiles.extensionOf(cleaned) in NoteFiles.IMPORTABLE) cleaned
        else "$cleaned.$defaultExtension"
    }
}
