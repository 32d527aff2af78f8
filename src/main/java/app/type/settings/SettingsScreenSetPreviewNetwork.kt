/*
 * Passes the preview network flag straight to the repository, unchanged.
 */
package app.type.settings

import app.type.data.SettingsRepository

private suspend fun setPreviewNetwork(
    repository: SettingsRepository,
    value: Boolean,
) {
    repository.setPreviewNetwork(value)
}
