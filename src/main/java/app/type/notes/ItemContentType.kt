package app.type.notes

/** The file list's `contentType` lambda, mapping an item index to the content type of that item. */
class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * p1 must be a valid index into items; the type comes from that item.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
