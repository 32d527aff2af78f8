/*
 * Wraps Navigation 3's internal defaultContentKey as an extension; the suppression is what allows
 * access to it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.type

import androidx.navigation3.runtime.defaultContentKey

fun Any.contentKey(): Any = defaultContentKey(this)
