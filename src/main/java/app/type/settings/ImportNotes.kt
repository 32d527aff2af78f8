package app.type.settings

import android.net.Uri

import app.type.files.MdxFiles
import app.type.ui.design.ToastState

suspend fun importNotes(
    files:      MdxFiles,
    uris:       List<Uri>,
    toast:      ToastState,
) {
    // A throw from import becomes the "Import failed" toast, as in the folder import and export.
    val text = runCatching { files.import(uris) }.fold(
        onSuccess = { r ->
            buildString {
                append(if (r.imported == 1) "1 note imported" else "${r.imported} notes imported")
                // Zero skips are left out. Otherwise the text reads like "3 notes imported · 2 skipped".
                if (r.skipped > 0) append(" · ${r.skipped} skipped")
            }
        },
        onFailure = { "Import failed" },
    )
    toast.show(text)
}
