package app.type.editor

/** A single editor command, addressable by a stable [id] so toolbars can be
 *  configured by id. */
enum class EditorAction(
    val id: String,
    val label: String,
    /** Compact text glyph shown on the button. */
    val glyph: String,
    /** True when the action only makes sense with an active selection. */
    val needsSelection: Boolean = false,
) {
    /**
     * The id strings are what fromIds matches, so renaming one makes existing id lists silently
     * drop that action.
     */
    PREVIEW("preview", "Preview", "Preview"),
    UNDO("undo", "Undo", "↶"),
    REDO("redo", "Redo", "↷"),
    COPY("copy", "Copy", "Copy", needsSelection = true),
    CUT("cut", "Cut", "Cut", needsSelection = true),
    PASTE("paste", "Paste", "Paste"),
    SELECT_ALL("select_all", "Select all", "All"),
    INDENT("indent", "Indent", "⇥"),
    OUTDENT("outdent", "Outdent", "⇤"),
    HEADING("heading", "Heading", "#"),
    BOLD("bold", "Bold", "B"),
    ITALIC("italic", "Italic", "I"),
    STRIKE("strike", "Strikethrough", "S"),
    HIGHLIGHT("highlight", "Highlight", "=="),
    CODE("code", "Inline code", "`"),
    LINK("link", "Link", "[ ]"),
    BULLET("bullet", "Bulleted list", "•"),
    NUMBERED("numbered", "Numbered list", "1."),
    TASK("task", "Task", "☐"),
    TOGGLE_TASK("toggle_task", "Check / uncheck task", "☑"),
    QUOTE("quote", "Quote", "❝"),
    CODE_BLOCK("code_block", "Code block", "```"),
    IMAGE("image", "Image", "![ ]"),
    TABLE("table", "Table", "▦"),
    HR("hr", "Divider", "—"),
    JSX("jsx", "JSX component", "</>"),
    COMMENT("comment", "MDX comment", "{/*}"),
    HIDE_KEYBOARD("hide_keyboard", "Hide keyboard", "⌄");

    companion object {
        /**
         * If two entries shared an id, the later would win here and the earlier could never be
         * parsed. fromIds keeps the first occurrence of a repeated id, preserving input order.
         */
        private val byId = entries.associateBy { it.id }

        val DEFAULT_TOOLBAR = listOf(
            PREVIEW, UNDO, REDO, COPY, CUT, PASTE, SELECT_ALL,
            INDENT, OUTDENT, HEADING, BOLD, ITALIC, BULLET, LINK,
        )

        val DEFAULT_POPUP = listOf(CUT, COPY, PASTE, SELECT_ALL, BOLD, ITALIC, LINK)

        /** Parses a list of action ids, dropping unknown ones and duplicates. */
        fun fromIds(ids: List<String>): List<EditorAction> =
            ids.mapNotNull { byId[it] }.distinct()
    }
}
