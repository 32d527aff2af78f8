/*
 * A key function that returns null for every item it is given.
 */
package app.type.notes

object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
