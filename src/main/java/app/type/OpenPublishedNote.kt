package app.type

import app.type.notes.NotePagerState

/** Opens the note with the given id in the pager. */
internal suspend fun openPublishedNote(pager: NotePagerState, id: Long) {
    // Suspends until the pager's open returns; the second argument is always true here.
    pager.open(id, true)
}
