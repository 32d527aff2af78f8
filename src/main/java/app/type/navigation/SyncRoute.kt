/*
 * Serializable singleton navigation key with no arguments, usable as a Navigation 3 back stack
 * entry.
 */
package app.type.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object SyncRoute : NavKey
