package app.type

import app.type.notes.NotePagerState

suspend fun NotePagerState.openNoteWithContainerTwo(container: AppContainer, id: Long) {
    // Passes this state and the container's notes to top-level openNote, suspending until it
    // returns.
    app.type.openNote(this, container.notes, id)
}
