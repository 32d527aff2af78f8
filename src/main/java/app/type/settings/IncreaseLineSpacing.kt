/*
 * Raises line spacing one tenth in whole tenths, capped: 2.16 gives 22, then 23, clamped to 2.2.
 */
package app.type.settings

import app.type.data.AppSettings
import app.type.data.SettingsRepository

import kotlin.math.roundToInt

suspend fun SettingsRepository.increaseLineSpacing(settings: AppSettings) {
    // One step of 0.1 up, never above 2.2
    val next = ((settings.lineSpacing * 10f).roundToInt() + 1).coerceAtMost(22) / 10f
    setLineSpacing(next)
}
