package app.type.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** The settings page, reached from the notes list's menu. */
@Serializable
data object Settings : NavKey
