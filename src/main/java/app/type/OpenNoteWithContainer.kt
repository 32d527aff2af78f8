/*
 * Delegates to the top-level openNote, passing this pager and the container's notes.
 */
package app.type

import app.type.notes.NotePagerState

suspend fun NotePagerState.openNoteWithContainer(container: AppContainer, id: Long) {
    app.type.openNote(this, container.notes, id)
}
