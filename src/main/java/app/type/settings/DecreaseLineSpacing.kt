/*
 * Lowers line spacing by one tenth after rounding to whole tenths, so 1.34 goes 13, 12, then 1.2.
 */
package app.type.settings

import app.type.data.AppSettings
import app.type.data.SettingsRepository

import kotlin.math.roundToInt

suspend fun SettingsRepository.decreaseLineSpacing(settings: AppSettings) {
    // One step of 0.1 down, never below 1.0
    val next = ((settings.lineSpacing * 10f).roundToInt() - 1).coerceAtLeast(10) / 10f
    setLineSpacing(next)
}
