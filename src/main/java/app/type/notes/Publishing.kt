package app.type.notes

import app.type.data.Note
import app.type.data.publish.PageAccess
import app.type.data.publish.PublishedPage

/** Published pages keyed by note uid, with the publish and unpublish actions. */
class Publishing(
    val pages: Map<String, PublishedPage>,
    val onPublish: (Long, PageAccess, Boolean) -> Unit,
    val onUnpublish: (noteUid: String) -> Unit,
) {
    /** The live link backing [note], or null if it isn't published. */
    fun pageOf(note: Note): PublishedPage? = note.uid?.let(pages::get)
}
