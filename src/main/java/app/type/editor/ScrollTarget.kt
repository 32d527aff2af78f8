package app.type.editor

/**
 * What the helper needs from a scrolling view.
 */
interface ScrollTarget {
    val viewportHeight: Int
    val scrollPosition: Int
    /**
     * May be zero when content fits; the helper coerces it to at least 1.
     */
    fun maxScroll(): Int
    fun scrollToY(y: Int)
    fun stopFling()
    /** Headings the helper snaps to while dragging. */
    fun headings(): List<ScrollHeading>
    /** Called when the scroll state changes. */
    var onScrollStateChanged: (() -> Unit)?
}
