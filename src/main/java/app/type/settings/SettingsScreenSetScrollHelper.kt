/*
 * Passes the chosen scroll helper mode straight to the repository, unchanged.
 */
package app.type.settings

import app.type.data.ScrollHelperMode
import app.type.data.SettingsRepository

private suspend fun setScrollHelper(
    repository: SettingsRepository,
    mode: ScrollHelperMode,
) {
    repository.setScrollHelper(mode)
}
