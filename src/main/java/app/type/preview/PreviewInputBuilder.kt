/*
 * Turns optional font and helper-side prefs into the forms PreviewInput.build takes, then passes
 * all other arguments through unchanged.
 */
package app.type.preview

import app.type.data.EditorFont
import app.type.data.NotesRepository
import app.type.editor.HelperSide
import app.type.editor.helperMargins
import app.type.ui.FontSpec

/**
 * Thin wrapper around [PreviewInput.build] that supplies the current
 * font + helper-side prefs.
 */
suspend fun buildPreviewInput(
    repo: NotesRepository,
    noteId: Long,
    isDark: Boolean,
    allowNetwork: Boolean,
    keepLineBreaks: Boolean,
    editorFont: EditorFont?,
    helperSide: HelperSide?,
): PreviewInput.Result {
    // A null font gives a null font JSON rather than a default spec.
    val fontJson = editorFont?.let { FontSpec.of(it).previewJson() }
    val helperMargins = helperMargins(helperSide)
    return PreviewInput.build(repo, noteId, isDark, allowNetwork, keepLineBreaks, fontJson, helperMargins)
}
