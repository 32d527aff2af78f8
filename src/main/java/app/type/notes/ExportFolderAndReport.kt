/*
 * Exports one folder into a document tree and reports the outcome in a toast.
 */
package app.type.notes

import android.net.Uri
import app.type.files.MdxFiles
import app.type.ui.design.ToastState

internal suspend fun exportFolderAndReport(
    toast: ToastState, files: MdxFiles,
    tree: Uri, id: Long,
) {
    // Any exception becomes the generic failure message.
    val count = runCatching { files.exportFolder(tree, id) }
    toast.show(count.fold(onSuccess = { n -> "Folder exported · $n files" }, onFailure = { "Export failed" }))
}
