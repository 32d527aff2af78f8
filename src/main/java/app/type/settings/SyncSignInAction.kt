package app.type.settings

import app.type.data.sync.SyncManager

/**
 * Same call as syncNowAction; failures propagate to the caller uncaught.
 */
internal suspend fun syncSignInAction(sync: SyncManager) {
    sync.syncNow()
}
