package app.type.notes

import android.net.Uri

import app.type.data.Note
import app.type.files.MdxFiles
import app.type.ui.design.ToastState

/** Exports [note] to [uri] and toasts "Exported" or "Export failed". */
internal suspend fun exportNote(
    toaster: ToastState,
    mdxFiles: MdxFiles,
    uri: Uri,
    note: Note,
) {
    // runCatching catches any Throwable, cancellation included, so every failure becomes the
    // failure toast and nothing is rethrown.
    val result = runCatching { mdxFiles.exportTo(uri, note) }
    toaster.show(if (result.isSuccess) "Exported" else "Export failed")
}
