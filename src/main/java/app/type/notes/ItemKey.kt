package app.type.notes

/** The file list's `key` lambda, mapping an item index to the key of that item. */
class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * p1 must be a valid index into items; the key comes from that item.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
