package app.type.editor

/** A heading's title and its y-offset. */
data class ScrollHeading(val title: String, val y: Int)
