@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.type

import androidx.navigation3.runtime.defaultContentKey

/**
 * Same mapping as the other entry-key objects: defaultContentKey applied to the key.
 */
object AppNavigationEntryKey7 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
