/*
 * One toast: its text, an optional action label with its callback, and an id.
 */
package app.type.ui.design

data class ToastMessage(
    val text: String,
    val action: String?,
    val onAction: () -> Unit,
    val id: Long,
)
