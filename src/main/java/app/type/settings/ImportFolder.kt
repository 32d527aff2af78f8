/*
 * Imports a chosen folder and toasts the imported file count, or a failure.
 */
package app.type.settings

import android.net.Uri

import app.type.files.MdxFiles
import app.type.ui.design.ToastState

suspend fun importFolder(
    toast:      ToastState,
    files:      MdxFiles,
    uri:        Uri,
) {
    // Only the pair's second part, its counts, is used.
    val result = runCatching { files.importFolder(uri).second }
    val message = result.fold(
        onSuccess = { "Folder imported · ${it.imported} files" },
        onFailure = { "Import failed" },
    )
    toast.show(message)
}
