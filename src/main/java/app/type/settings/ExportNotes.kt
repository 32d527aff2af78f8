/*
 * Runs the bulk export to the chosen location, then shows one toast with the count or a failure.
 */
package app.type.settings

import android.net.Uri

import app.type.files.MdxFiles
import app.type.ui.design.ToastState

suspend fun exportNotes(
    toast:      ToastState,
    files:      MdxFiles,
    uri:        Uri,
) {
    // Any throw becomes the failure toast.
    val result = runCatching { files.exportAll(uri) }
    val message = result.fold(
        onSuccess = { count ->
            if (count == 1) "1 note exported" else "$count notes exported"
        },
        onFailure = { "Export failed" },
    )
    toast.show(message)
}
