/*
 * On dispose, tells the sync manager the editor closed, only when onScreen is true.
 */
package app.type.editor

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import app.type.data.sync.SyncManager

internal class SyncEditorClosedOnDispose(
    private val syncManager: SyncManager,
    private val onScreen: State<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at dispose time, so its latest value decides.
        if (onScreen.value) syncManager.editorClosed()
    }
}
