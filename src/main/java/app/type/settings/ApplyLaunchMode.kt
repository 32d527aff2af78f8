/*
 * Passes the chosen launch mode straight to the repository's suspending setter.
 */
package app.type.settings

import app.type.data.LaunchMode
import app.type.data.SettingsRepository

suspend fun SettingsRepository.applyLaunchMode(mode: LaunchMode) {
    setLaunchMode(mode)
}
