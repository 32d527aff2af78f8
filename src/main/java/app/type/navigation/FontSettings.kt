package app.type.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Font settings; `preview` defaults to false. */
@Serializable
data class FontSettings(val preview: Boolean = false) : NavKey
