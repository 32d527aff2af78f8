package app.type.settings

import android.net.Uri

import app.type.files.MdxFiles
import app.type.ui.design.ToastState

suspend fun importNotes(
    files:      MdxFiles,
    uris:       List<Uri>,
    toast:      ToastState,
) {
    // Nothing is caught here, so a throw from import reaches the caller and no toast appears.
    val r = files.import(uris)
    val text = buildString {
        append(if (r.imported == 1) "1 note imported" else "${r.imported} notes imported")
        // Zero skips are left out. Otherwise the text reads like "3 notes imported · 2 skipped".
        if (r.skipped > 0) append(" · ${r.skipped} skipped")
    }
    toast.show(text)
}
