package app.type.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Files of one folder. Carries only the id. */
@Serializable
data class FolderRoute(val folderId: Long) : NavKey
