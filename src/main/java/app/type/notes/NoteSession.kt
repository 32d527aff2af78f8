package app.type.notes

/** What the editor page is open on. A fresh nonce is stamped on every creation, so two sessions on
 *  the same id are still told apart. */
data class NoteSession(val noteId: Long? = null, val openLast: Boolean = false, val sharedText: String? = null, val nonce: Long = System.nanoTime())
