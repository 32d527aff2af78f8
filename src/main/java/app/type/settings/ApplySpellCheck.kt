/*
 * Forwards the spell-check on or off choice directly to the repository setter.
 */
package app.type.settings

import app.type.data.SettingsRepository

suspend fun SettingsRepository.applySpellCheck(enabled: Boolean) {
    setSpellCheck(enabled)
}
