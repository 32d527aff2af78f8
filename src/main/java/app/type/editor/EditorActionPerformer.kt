/*
 * Lets callers apply an EditorAction by invoking the performer like a function.
 */
package app.type.editor

internal class EditorActionPerformer(private val controller: EditorController) {
    operator fun invoke(action: EditorAction) = controller.perform(action)
}
