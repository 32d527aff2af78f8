/*
 * Serializable navigation key carrying one popup flag, which counts toward its data class
 * equality.
 */
package app.type.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class ToolbarSettings(
    val popup: Boolean,
) : NavKey
