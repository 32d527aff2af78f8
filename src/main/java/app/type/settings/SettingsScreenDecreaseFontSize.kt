/*
 * Stores the current font size minus one, floored at 12: 12.5 becomes 12.
 */
package app.type.settings

import app.type.data.AppSettings
import app.type.data.SettingsRepository

internal suspend fun decreaseFontSize(
    repository: SettingsRepository,
    settings: AppSettings,
) {
    repository.setFontSize((settings.fontSize - 1f).coerceAtLeast(12f))
}
