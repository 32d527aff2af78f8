/*
 * Writes HTML as UTF-8 to a content URI on the IO dispatcher, then toasts whether it worked.
 */
package app.type.preview

import android.content.Context
import android.net.Uri
import app.type.ui.design.ToastState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportHtml(
    toast: ToastState,
    context: Context,
    uri: Uri,
    html: String,
) {
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            // Mode "wt" truncates old content; a null stream throws here and is counted as a
            // failure.
            context.contentResolver.openOutputStream(uri, "wt")!!.use { out ->
                out.write(html.toByteArray(Charsets.UTF_8))
            }
        }.isSuccess
    }
    toast.show(if (ok) "HTML exported" else "Export failed")
}
