/*
 * Suspends while calling the pager's open with a null id.
 */
package app.type

import app.type.notes.NotePagerState

suspend fun NotePagerState.openNewNote() {
    open(null)
}
