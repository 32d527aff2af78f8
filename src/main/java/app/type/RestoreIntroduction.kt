/*
 * Suspends while Introduction.restore runs with this context and the container's notes.
 */
package app.type

import android.content.Context

suspend fun Context.restoreIntroduction(container: AppContainer) {
    app.type.Introduction.restore(this, container.notes)
}
