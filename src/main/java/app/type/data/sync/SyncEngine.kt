package app.type.data.sync

import app.type.data.Folder
import app.type.data.Note
import app.type.data.NoteDao
import app.type.data.SyncState
import app.type.data.Tombstone
import app.type.data.newUid
import app.type.markdown.NoteFiles
import org.json.JSONObject

/**
 * The sync algorithm: plain last-write-wins **with a conflict copy** for edit
 * collisions. One pass pushes what changed locally and pulls what changed
 * elsewhere, matching by stable UID, and a delete propagates as a tombstone.
 */
class SyncEngine(
    private val dao: NoteDao,
    private val api: SyncApi,
    private val keys: SyncKeys,
) {

    suspend fun run(): SyncReport {
        // UIDs are filled in before any item is built, because the item views read uid with !! and
        // notes look up their folder's UID.
        dao.fixComponentsUid()
        dao.fillFolderUids()
        dao.fillNoteUids()

        // Maps each remote object key to the mtime stored with it; upload stores the item's own
        // updatedAt there, so equal times mean both sides agree.
        val remote = api.list().associate { it.key to it.updatedAt }

        val folders = dao.folders()
        val folderUidById = folders.associate { it.id to it.uid }
        // Tombstones of folders that still exist locally are not sent.
        val tombstones = dao.tombstones()
        val locals: List<Item> =
            folders.map { FolderItem(it) } +
                dao.getAll().map { NoteItem(it, it.folderId?.let(folderUidById::get)) } +
                tombstones
                    .filterNot { t -> folders.any { it.uid == t.uid } }
                    .map { TombItem(it) }
        val states = dao.syncStates().associateBy { it.uid }

        var uploaded = 0
        var downloaded = 0
        val conflicts = mutableListOf<NoteItem>()
        val pull = mutableSetOf<String>() // object keys to fetch

        val localKeys = HashMap<String, Item>()
        for (item in locals) {
            val key = SyncCrypto.objectKey(keys, item.uid)
            localKeys[key] = item
            val r = remote[key]
            val st = states[item.uid]
            // A missing remote object, or a local mtime newer than the remote one with no
            // both-sides edit, ends in the else branch and is pushed.
            when {
                // Both sides changed since last sync: keep the local note as a
                // conflict copy and take the remote version, whichever is newer.
                r != null && st != null && r != st.remoteAt && item.updatedAt != st.localAt && item is NoteItem -> {
                    conflicts += item
                    pull += key
                }
                // Remote is as new as or newer than the local item.
                r != null && item.updatedAt <= r -> when {
                    item.updatedAt < r -> pull += key // remote changed alone -> take it
                    // Equal mtimes, nothing to pull — record the agreement.
                    st == null || st.remoteAt != r -> dao.putSyncState(SyncState(item.uid, item.updatedAt, r))
                }
                // Local changed alone -> push it.
                else -> upload(key, item).also { uploaded++ }
            }
        }
        // Objects with no local item are fetched, including notes, folders and tombstones from
        // other devices.
        pull += remote.keys - localKeys.keys // remote-only -> fetch

        // Preserve every conflicting local edit as a new note before the remote
        // version is allowed to replace the original.
        val conflictCopies = conflicts.map { saveConflictCopy(it) }

        // Fetch and order: folders, then notes, then tombstones.
        val order = mapOf("folder" to 0, "note" to 1, "tombstone" to 2)
        val incoming = pull.map { key ->
            val record = JSONObject(SyncCrypto.open(keys, key, api.get(key)).decodeToString())
            Triple(key, record, remote.getValue(key))
        }.sortedBy { (_, r, _) -> order[r.getString("type")] }
        for ((_, record, remoteAt) in incoming) {
            // A record that can't apply gets no sync state and isn't counted. Its key has no local
            // item, so the next run fetches it again.
            if (apply(record)) {
                // Record the *remote* time we synced so this isn't re-uploaded.
                dao.putSyncState(SyncState(record.getString("uid"), record.getLong("updatedAt"), remoteAt))
                downloaded++
            }
        }

        // Copies are uploaded after the pull under fresh UIDs, so the remote version that replaced
        // the original doesn't overwrite them.
        for (copy in conflictCopies) {
            upload(SyncCrypto.objectKey(keys, copy.uid), copy).also { uploaded++ }
        }

        return SyncReport(uploaded, downloaded, conflicts.size)
    }

    // ── local item views ───────────────────────────────────────────────────

    private sealed interface Item {
        val uid: String
        val updatedAt: Long
        fun record(): JSONObject
    }

    /** A folder: its name and creation time. */
    private inner class FolderItem(val f: Folder) : Item {
        override val uid get() = f.uid!!
        override val updatedAt get() = f.updatedAt
        override fun record() = base("folder", uid, updatedAt)
            .put("name", f.name).put("createdAt", f.createdAt)
    }

    /**
     * A note: the record carries the content and the placement as independent
     * fields, and a note's folder is referenced by that folder's UID, not by a
     * device-local id.
     */
    private inner class NoteItem(val n: Note, val folderUid: String?) : Item {
        override val uid get() = n.uid!!
        override val updatedAt get() = n.updatedAt
        override fun record() = base("note", uid, updatedAt)
            .put("content", n.content)
            .put("createdAt", n.createdAt)
            .put("title", n.customTitle ?: JSONObject.NULL)
            .put("fileName", n.fileName ?: JSONObject.NULL)
            .put("folderUid", folderUid ?: JSONObject.NULL)
            .put("preview", n.opensInPreview)
    }

    private inner class TombItem(val t: Tombstone) : Item {
        override val uid get() = t.uid
        override val updatedAt get() = t.deletedAt
        override fun record() = base("tombstone", uid, updatedAt)
    }

    private fun base(type: String, uid: String, at: Long) =
        JSONObject().put("v", 1).put("type", type).put("uid", uid).put("updatedAt", at)

    // ── wire ───────────────────────────────────────────────────────────────

    private suspend fun upload(key: String, item: Item) {
        val plaintext = item.record().toString().encodeToByteArray()
        api.put(key, SyncCrypto.seal(keys, key, plaintext), item.updatedAt)
        // After a push the local and remote times are equal, so the next run sees no change on
        // either side.
        dao.putSyncState(SyncState(item.uid, item.updatedAt, item.updatedAt))
    }

    /** Apply one remote record locally. Returns false when it can't apply yet. */
    private suspend fun apply(r: JSONObject): Boolean {
        val uid = r.getString("uid")
        val at = r.getLong("updatedAt")
        when (r.getString("type")) {
            "folder" -> {
                dao.clearTombstone(uid) // it lives again: so a re-added folder isn't deleted
                val existing = dao.folderByUid(uid)
                // Another folder here may already own this name.
                val name = uniqueFolderName(r.getString("name"), selfId = existing?.id)
                if (existing == null) {
                    dao.insertFolderRaw(Folder(name = name, createdAt = r.optLong("createdAt", at), updatedAt = at, uid = uid))
                } else {
                    dao.updateFolder(existing.copy(name = name, updatedAt = at))
                }
            }
            "note" -> {
                // A note knows its folder only by UID; a note whose folder is not
                // known here yet is not applied.
                val folderUid = r.optString("folderUid").takeIf { !r.isNull("folderUid") && it.isNotEmpty() }
                // Returning before clearTombstone leaves nothing changed for a note whose folder
                // isn't here yet.
                val folderId = if (folderUid == null) null
                    else dao.folderByUid(folderUid)?.id ?: return false
                dao.clearTombstone(uid) // a concurrent re-add beat its deletion
                val existing = dao.noteByUid(uid)
                // An incoming file name that collides within the folder is made unique.
                val fileName = if (folderId == null || r.isNull("fileName")) null
                    else uniqueFileName(folderId, r.getString("fileName"), selfId = existing?.id)
                val incoming = Note(
                    id = existing?.id ?: 0L,
                    customTitle = r.takeUnless { it.isNull("title") }?.getString("title"),
                    content = r.getString("content"),
                    createdAt = r.optLong("createdAt", at),
                    updatedAt = at,
                    folderId = folderId,
                    fileName = fileName,
                    uid = uid,
                    opensInPreview = r.optBoolean("preview", false),
                )
                if (existing == null) dao.insert(incoming) else dao.update(incoming)
            }
            "tombstone" -> {
                // Delete whatever the uid names — a tombstone is written for both.
                dao.noteByUid(uid)?.let { if (it.updatedAt <= at) dao.delete(it.id) }
                // No such folder here, or it was edited after the deletion: only
                // record the tombstone.
                val folder = dao.folderByUid(uid)
                if (folder == null || folder.updatedAt > at) {
                    dao.putTombstone(Tombstone(uid, at))
                    return true
                }
                // Tombstone every note in the folder, then delete its notes and the folder.
                dao.filesIn(folder.id).forEach { n ->
                    n.uid?.let { dao.putTombstone(Tombstone(it, at)) }
                }
                dao.deleteIn(folder.id)
                dao.deleteFolder(folder.id)
                dao.putTombstone(Tombstone(uid, at))
            }
            else -> return false // unknown type: skip
        }
        return true
    }

    private suspend fun saveConflictCopy(item: NoteItem): NoteItem {
        val n = item.n
        val now = System.currentTimeMillis()
        val copy = n.folderId?.let { folderId ->
            val name = n.fileName
            // Without a file name, the copy is told apart by its title; e.g. "Plan" becomes "Plan
            // (conflict)".
            if (name == null) n.copy(id = 0, customTitle = "${n.displayTitle} (conflict)", updatedAt = now, uid = newUid())
            else {
                val conflict = uniqueFileName(
                    folderId,
                    "${name.substringBeforeLast('.')} (conflict).${NoteFiles.extensionOf(name)}",
                    selfId = null,
                )
                n.copy(id = 0, fileName = conflict, updatedAt = now, uid = newUid())
            }
        } ?: n.copy(id = 0, customTitle = "${n.displayTitle} (conflict)", updatedAt = now, uid = newUid())
        val id = dao.insert(copy)
        // The returned item carries the id that insert gave.
        return NoteItem(copy.copy(id = id), item.folderUid)
    }

    /**
     * A folder must not take the name of another one, so a conflicting incoming
     * name becomes "<name> 2", "<name> 3", etc.
     */
    private suspend fun uniqueFolderName(name: String, selfId: Long?): String {
        var candidate = name
        var n = 2
        while (true) {
            // The first free name wins; e.g. "Work" taken, "Work 2" taken, so "Work 3".
            val clash = dao.folderNamed(candidate) ?: return candidate
            // A folder keeps its own name when the only clash is itself.
            if (selfId != null && clash.id == selfId) return candidate
            candidate = "$name ${n++}"
        }
    }

    /**
     * Two files in one folder must not share a name *modulo case*; a clashing
     * name gets a unique sibling name.
     */
    private suspend fun uniqueFileName(folderId: Long, name: String, selfId: Long?): String {
        val taken = dao.filesIn(folderId)
            .filterNot { selfId != null && it.id == selfId }
            .mapNotNull { it.fileName?.lowercase() }
            .toMutableSet()
        if (name.lowercase() !in taken) return name
        return NoteFiles.fileNameFor(name.substringBeforeLast('.'), taken, NoteFiles.extensionOf(name))
    }
}
