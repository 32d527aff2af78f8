/*
 * Stores the current font size plus one, capped at 28: 27.5 becomes 28.
 */
package app.type.settings

import app.type.data.AppSettings
import app.type.data.SettingsRepository

internal suspend fun increaseFontSize(
    repository: SettingsRepository,
    settings: AppSettings,
) {
    repository.setFontSize((settings.fontSize + 1f).coerceAtMost(28f))
}
