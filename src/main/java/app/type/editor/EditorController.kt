/*
 * Routes editor commands to the attached MarkdownEditText, and each public method returns early
 * while view is null. perform turns an EditorAction into one of four things: an undo or redo on
 * the view's history, a built-in context-menu command, a MarkdownEdits transform whose TextEdit
 * goes to applyEdit, or a callback to onPreview or onPickComponent. The component inserts work
 * differently: they build their edits from fullText() and the document selection, then send them
 * to applyDocumentEdit. The owner assigns view and the callbacks, and can swap them at any time.
 */
package app.type.editor

import android.content.ClipData
import android.content.ClipboardManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import app.type.markdown.ComponentInfo
import app.type.markdown.JsxComponents
import app.type.markdown.MarkdownEdits
import app.type.markdown.TextEdit

/**
 * Lets UI code drive a [MarkdownEditText] through [EditorAction]s without holding the view itself.
 */
class EditorController {

    /**
     * Holds the view that receives commands; while it is null, every command is silently ignored.
     */
    var view: MarkdownEditText? = null

    /** Invoked for [EditorAction.PREVIEW]. */
    var onPreview: () -> Unit = {}

    /** Inserts the markdown of a picked component at the current selection. */
    fun insertComponent(c: ComponentInfo) {
        val v = view ?: return
        v.applyDocumentEdit(
            JsxComponents.insert(v.fullText(), v.documentSelectionStart, v.documentSelectionEnd, c),
        )
    }

    /** Inserts an empty component tag at the current selection. */
    fun insertGenericComponent() {
        val v = view ?: return
        v.applyDocumentEdit(
            MarkdownEdits.jsxComponent(v.fullText(), v.documentSelectionStart, v.documentSelectionEnd),
        )
    }

    /** Applies [action] to the current selection. */
    fun perform(action: EditorAction) {
        val v = view ?: return
        val text = v.text ?: return
        // EditText reports -1 when there is no selection, so clamping turns -1 into 0 and edits
        // then apply at the start of the text.
        val s = v.selectionStart.coerceAtLeast(0)
        val e = v.selectionEnd.coerceAtLeast(0)
        // The string copy is built only when an edit action needs it; undo, clipboard and callback
        // actions skip it.
        val full = lazy { text.toString() }

        // Passes the current text and clamped selection to a MarkdownEdits function and applies
        // the TextEdit it returns.
        fun edit(block: (String, Int, Int) -> TextEdit) {
            v.applyEdit(block(full.value, s, e))
        }

        when (action) {
            // Undo and redo return a cursor offset, or null when there is nothing to do; the
            // offset is clamped to the current length before setSelection.
            EditorAction.UNDO -> v.history.undo(text)?.let { v.setSelection(it.coerceIn(0, text.length)) }
            EditorAction.REDO -> v.history.redo(text)?.let { v.setSelection(it.coerceIn(0, text.length)) }

            // With a selection this uses the normal copy; with no selection it copies the whole
            // note as plain text and shows a toast.
            EditorAction.COPY -> if (s != e) {
                v.onTextContextMenuItem(android.R.id.copy)
            } else {
                val clipboard = v.context.getSystemService(ClipboardManager::class.java)
                clipboard?.setPrimaryClip(ClipData.newPlainText("Note", v.fullText()))
                Toast.makeText(v.context, "Note copied", Toast.LENGTH_SHORT).show()
            }
            // Cut does nothing without a selection, so an empty cursor never clears the clipboard.
            EditorAction.CUT -> if (s != e) v.onTextContextMenuItem(android.R.id.cut)
            EditorAction.PASTE -> v.onTextContextMenuItem(android.R.id.paste)
            EditorAction.SELECT_ALL -> v.onTextContextMenuItem(android.R.id.selectAll)

            EditorAction.INDENT -> edit(MarkdownEdits::indent)
            EditorAction.OUTDENT -> edit(MarkdownEdits::outdent)
            EditorAction.HEADING -> edit(MarkdownEdits::cycleHeading)
            EditorAction.BOLD -> edit { t, a, b -> MarkdownEdits.toggleWrap(t, a, b, "**") }
            EditorAction.ITALIC -> edit { t, a, b -> MarkdownEdits.toggleWrap(t, a, b, "*") }
            EditorAction.STRIKE -> edit { t, a, b -> MarkdownEdits.toggleWrap(t, a, b, "~~") }
            EditorAction.HIGHLIGHT -> edit { t, a, b -> MarkdownEdits.toggleWrap(t, a, b, "==") }
            EditorAction.CODE -> edit { t, a, b -> MarkdownEdits.toggleWrap(t, a, b, "`") }
            EditorAction.LINK -> edit { t, a, b -> MarkdownEdits.link(t, a, b) }
            EditorAction.BULLET -> edit { t, a, b -> MarkdownEdits.toggleLineStyle(t, a, b, MarkdownEdits.LineStyle.BULLET) }
            EditorAction.NUMBERED -> edit { t, a, b -> MarkdownEdits.toggleLineStyle(t, a, b, MarkdownEdits.LineStyle.NUMBERED) }
            EditorAction.TASK -> edit { t, a, b -> MarkdownEdits.toggleLineStyle(t, a, b, MarkdownEdits.LineStyle.TASK) }
            EditorAction.TOGGLE_TASK -> edit { t, a, b -> MarkdownEdits.toggleTaskDone(t, a, b) }
            EditorAction.QUOTE -> edit { t, a, b -> MarkdownEdits.toggleLineStyle(t, a, b, MarkdownEdits.LineStyle.QUOTE) }
            EditorAction.CODE_BLOCK -> edit { t, a, b -> MarkdownEdits.codeBlock(t, a, b) }
            EditorAction.IMAGE -> edit { t, a, b -> MarkdownEdits.image(t, a, b) }
            EditorAction.TABLE -> edit { t, a, b -> MarkdownEdits.table(t, a, b) }
            EditorAction.HR -> edit { t, a, b -> MarkdownEdits.horizontalRule(t, a, b) }
            // Opens the component picker when one is set, otherwise inserts a bare component tag.
            EditorAction.JSX -> onPickComponent?.invoke()
                ?: edit { t, a, b -> MarkdownEdits.jsxComponent(t, a, b) }
            EditorAction.COMMENT -> edit { t, a, b -> MarkdownEdits.mdxComment(t, a, b) }

            EditorAction.PREVIEW -> onPreview()

            EditorAction.HIDE_KEYBOARD -> {
                // Hides the soft keyboard for this view's window, then drops focus so the keyboard
                // does not reopen at once.
                val imm = v.context.getSystemService(InputMethodManager::class.java)
                imm?.hideSoftInputFromWindow(v.windowToken, 0)
                v.clearFocus()
            }
        }
    }

    /** Opens the component picker for [EditorAction.JSX]; when unset, a bare component tag is inserted. */
    var onPickComponent: (() -> Unit)? = null
}
