/*
 * A navigation key with no arguments, kept as a single serializable object.
 */
package app.type.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object Notes : NavKey
