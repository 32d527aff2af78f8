package app.type.editor

/** Marker for the Markdown formatting spans applied to the editor text. */
interface MdSpan
