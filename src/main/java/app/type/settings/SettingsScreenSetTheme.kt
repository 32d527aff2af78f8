/*
 * Passes the chosen theme mode straight to the repository, unchanged.
 */
package app.type.settings

import app.type.data.SettingsRepository
import app.type.data.ThemeMode

private suspend fun setTheme(
    repository: SettingsRepository,
    mode: ThemeMode,
) {
    repository.setTheme(mode)
}
