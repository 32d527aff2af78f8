/*
 * Turns a list index into a key by applying the key function to that item.
 */
package app.type.notes

class ItemKeyFunction(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
