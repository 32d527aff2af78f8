/*
 * Imports picked URIs into one folder and shows a toast with the imported count.
 */
package app.type.notes

import android.net.Uri

import app.type.data.Folder
import app.type.files.MdxFiles
import app.type.ui.design.ToastState

/** Imports [uris] into [folder] and announces the outcome. */
internal suspend fun importFiles(
    io: MdxFiles,
    uris: List<Uri>,
    folder: Folder,
    toast: ToastState,
) {
    val r = io.import(uris, folder.id)
    // The skipped count is appended only when above zero, so 0 skipped shows just the imported
    // count.
    toast.show("${r.imported} imported" + if (r.skipped > 0) " · ${r.skipped} skipped" else "")
}
