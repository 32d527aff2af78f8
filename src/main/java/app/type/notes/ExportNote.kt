package app.type.notes

import android.net.Uri

import app.type.data.Note
import app.type.files.MdxFiles
import app.type.ui.design.ToastState

/** Exports [note] to [uri] and announces whether it worked. */
internal suspend fun exportNote(
    toast: ToastState,
    io: MdxFiles,
    uri: Uri,
    note: Note,
) {
    // Any exception from the export is caught, so a failure only changes the toast text.
    val r = runCatching { io.exportTo(uri, note) }
    toast.show(if (r.isSuccess) "Exported" else "Export failed")
}
