/*
 * Suspends while calling the pager's open with the given id and true.
 */
package app.type

import app.type.notes.NotePagerState

suspend fun NotePagerState.openNoteById(id: Long) {
    open(id, true)
}
