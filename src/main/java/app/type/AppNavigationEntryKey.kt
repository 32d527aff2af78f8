/*
 * Wraps navigation3's defaultContentKey in a function object that maps any navigation key to its
 * content key.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.type

import androidx.navigation3.runtime.defaultContentKey

object AppNavigationEntryKey : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
