/*
 * Connects sync to Google Drive with the entered passphrase, then clears both passphrase fields. A
 * wrong passphrase shows its own message, other failures a prefixed description, and cancellation
 * passes through untouched.
 */
package app.type.settings

import androidx.compose.runtime.MutableState

import app.type.data.sync.SyncManager
import app.type.data.sync.WrongPassphraseException
import app.type.sync.GoogleDrive
import kotlinx.coroutines.CancellationException

internal suspend fun driveConnectAction(sync: SyncManager,
                                        pass: MutableState<String>,
                                        repeat: MutableState<String>,
                                        error: MutableState<String?>,
                                        busy: MutableState<Boolean>) {
    try {
        sync.connectDrive(pass.value.toCharArray())

        // clear on success
        pass.value = ""
        repeat.value = ""
    } catch (e: WrongPassphraseException) {
        error.value = e.message
    } catch (e: CancellationException) {
        // Leaving the screen cancels the call: no connect error for a screen that is gone.
        throw e
    } catch (e: Exception) {
        error.value = "Couldn't connect: " + GoogleDrive.describe(e)
    } finally {
        // Runs on success, error and cancellation alike, so the screen never stays busy.
        busy.value = false
    }
}
