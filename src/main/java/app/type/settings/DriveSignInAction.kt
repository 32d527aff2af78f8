package app.type.settings

import androidx.compose.runtime.MutableState

import app.type.data.sync.SyncManager
import app.type.sync.GoogleDrive
import kotlinx.coroutines.CancellationException

internal suspend fun driveSignInAction(sync: SyncManager,
                                       newSpace: MutableState<Boolean>,
                                       error: MutableState<String?>,
                                       signedIn: MutableState<Boolean>,
                                       busy: MutableState<Boolean>) {
    try {
        val probed = sync.probeDrive()

        // no record means a fresh connection
        newSpace.value = !probed
    } catch (e: CancellationException) {
        // Leaving the screen cancels the probe: no error for a screen that is gone.
        throw e
    } catch (e: Exception) {
        // fmt the err
        error.value = GoogleDrive.describe(e)
        // Any probe failure resets signedIn, so the form returns to signed-out.
        signedIn.value = false
    } finally {
        // Cleared on every path, success or failure.
        busy.value = false
    }
}
