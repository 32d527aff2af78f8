package app.type.data

/**
 * Every field has a default, so AppSettings() gives the full default configuration, and changes go
 * through copy(). Both toolbar lists use null to select the default action set.
 */
data class AppSettings(
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val font: EditorFont = EditorFont.IA_WRITER_DUO,
    val previewFont: EditorFont = EditorFont.IA_WRITER_QUATTRO,
    val fontSize: Float = 17f,
    val lineSpacing: Float = 1.5f,
    val launchMode: LaunchMode = LaunchMode.NEW_NOTE,
    val showToolbar: Boolean = true,
    // Number of format toolbar rows
    val toolbarRows: Int = 1,
    // Spell checking in the editor
    val spellCheck: Boolean = true,
    // Enter after a bullet/number list continues the list
    val listContinuation: Boolean = true,
    // Placement of the scroll helper
    val scrollHelper: ScrollHelperMode = ScrollHelperMode.LEFT,
    // Preview: allow loading content from the network
    val previewNetwork: Boolean = true,
    // Preview: single newlines become line breaks
    val previewLineBreaks: Boolean = true,
    // User-chosen format toolbar action ids; null = default
    val bottomToolbar: List<String>? = null,
    // Selection popup toolbar action ids; null = default
    val popupToolbar: List<String>? = null,
)
