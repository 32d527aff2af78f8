@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.type

import androidx.navigation3.runtime.defaultContentKey

/**
 * Any key type is accepted and passed straight to defaultContentKey.
 */
object AppNavigationEntryKey9 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
