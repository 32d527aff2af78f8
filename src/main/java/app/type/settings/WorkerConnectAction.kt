package app.type.settings

import androidx.compose.runtime.MutableState

import app.type.data.sync.SyncManager
import app.type.data.sync.WrongPassphraseException
import kotlinx.coroutines.CancellationException

internal suspend fun workerConnectAction(sync: SyncManager,
                                         newSpace: MutableState<Boolean>,
                                         link: MutableState<String>,
                                         repeat: MutableState<String>,
                                         pass: MutableState<String>,
                                         error: MutableState<String?>,
                                         busy: MutableState<Boolean>) {
    try {
        // false means nothing is there yet, which swaps to the new-space form
        if (!newSpace.value) {
            // Probed only while newSpace is false; once it is true, the probe is skipped.
            val existing = sync.probe(link.value)
            if (!existing) { // nothing found yet, new space
                newSpace.value = true
                // Stops before connecting; the next call skips the probe and requires a matching
                // repeat.
                return
            }
        }

        // need two matching passphrases to create a new space
        if (newSpace.value) {
            if (repeat.value != pass.value) {
                error.value = "The passphrases don't match."
                // The finally block still clears busy; the passphrases are kept.
                return
            }
        }

        sync.connect(link.value, pass.value.toCharArray())

        // clear on success
        pass.value = ""
        repeat.value = ""
    } catch (e: WrongPassphraseException) {
        error.value = e.message
    } catch (e: CancellationException) {
        // Leaving the screen cancels the call: no connect error for a screen that is gone.
        throw e
    } catch (e: Exception) {
        // Uses the class name when the exception has no message.
        error.value = "Couldn't connect: " + (e.message ?: e::class.java.simpleName)
    } finally {
        busy.value = false
    }
}
