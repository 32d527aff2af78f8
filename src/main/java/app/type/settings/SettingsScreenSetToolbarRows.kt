/*
 * Forwards the toolbar row count to the repository; no range check here.
 */
package app.type.settings

import app.type.data.SettingsRepository

private suspend fun setToolbarRows(
    repository: SettingsRepository,
    rows: Int,
) {
    repository.setToolbarRows(rows)
}
