/*
 * Callable that opens a file by handing its id to onOpen.
 */
package app.type.notes

import app.type.data.Note

private class OpenFileAction(private val onOpen: (Long) -> Unit, private val file: Note) : () -> Unit {
    override fun invoke() {
        onOpen(file.id)
    }
}
