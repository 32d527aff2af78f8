/*
 * Function object that never returns: for any screen, it throws an IllegalStateException naming
 * that screen.
 */
package app.type

object UnknownScreenFallback : (Any) -> Nothing {
    override operator fun invoke(screen: Any): Nothing =
        throw IllegalStateException("Unknown screen $screen")
}
