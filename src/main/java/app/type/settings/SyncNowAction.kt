/*
 * Triggers an immediate sync, letting any exception, cancellation included, reach the caller.
 */
package app.type.settings

import app.type.data.sync.SyncManager

internal suspend fun syncNowAction(sync: SyncManager) {
    sync.syncNow()
}
