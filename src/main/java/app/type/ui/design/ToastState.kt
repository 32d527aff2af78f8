/*
 * Holds at most one toast as Compose state; show replaces it and dismiss clears it.
 */
package app.type.ui.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ToastState {
    var message by mutableStateOf<ToastMessage?>(null)
        private set

    fun show(text: String, action: String? = null, onAction: () -> Unit = {}) {
        // The nanoTime id keeps a repeat of the same text from equalling the current message, so
        // observers still see a new value.
        message = ToastMessage(
            text = text,
            action = action,
            onAction = onAction,
            id = System.nanoTime(),
        )
    }

    fun dismiss() {
        message = null
    }
}
