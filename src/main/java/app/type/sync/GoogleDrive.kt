package app.type.sync

import android.app.Activity
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import app.type.data.sync.SignInRequiredException
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The Drive consent flow. Drive's entire scope is `drive.appdata`: a hidden
 * folder this app alone can read.
 */
object GoogleDrive {

    private val SCOPE = Scope("https://www.googleapis.com/auth/drive.appdata")

    /**
     * Both the silent and the interactive path send this same single-scope request, so consent
     * from either satisfies the other.
     */
    private fun request(): AuthorizationRequest =
        AuthorizationRequest.builder()
            .setRequestedScopes(listOf(SCOPE))
            .build()

    /**
     * A token once consent already exists, or a throw that means consent is
     * missing: a resolution in the result, or no token, is that answer.
     */
    suspend fun silentToken(context: Context): String {
        val result = Identity.getAuthorizationClient(context).authorize(request()).await()
        // A resolution needs a consent screen, which a silent caller cannot show, so it is
        // reported as sign-in required.
        if (result.hasResolution()) throw SignInRequiredException()
        return result.accessToken ?: throw SignInRequiredException()
    }

    /**
     * Words for the failure that was actually meant, so the user is told
     * whether it is something he can fix himself.
     */
    fun describe(e: Throwable): String = when ((e as? ApiException)?.statusCode) {
        // Play services saw the android client's package + SHA-1 and matched
        // no OAuth client in this project.
        CommonStatusCodes.DEVELOPER_ERROR ->
            "Google didn't recognise this app. Check the Android client's package name (app.type.writer) and SHA-1 in Google Cloud."

        // Play services itself can't reach Google.
        CommonStatusCodes.NETWORK_ERROR ->
            "No connection to Google. Try again when online."

        // Consent flow dismissed.
        CommonStatusCodes.CANCELED -> "Sign-in was cancelled."

        else -> e.message ?: "Google sign-in failed."
    }

    /**
     * The consent flow, ready to fire. When consent already holds, or once it
     * has been granted, [onSignedIn] runs; any failure goes to [onError].
     */
    @Composable
    fun rememberSignIn(
        onSignedIn: () -> Unit,
        onError: (String) -> Unit,
    ): () -> Unit {
        val context = LocalContext.current
        // This scope belongs to the composition, so leaving it cancels an authorize still in
        // flight.
        val scope = rememberCoroutineScope()
        // The launcher has to be registered during composition, not inside the returned lambda.
        val consent = rememberLauncherForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result ->
            if (result.resultCode != Activity.RESULT_OK) {
                // Every result code other than RESULT_OK is reported as a cancel; the intent's
                // data is not read.
                onError("Sign-in was cancelled.")
                return@rememberLauncherForActivityResult
            }
            // getAuthorizationResultFromIntent throws an ApiException when the intent carries a
            // failure, so runCatching sends that to describe instead of crashing the callback.
            runCatching {
                Identity.getAuthorizationClient(context)
                    .getAuthorizationResultFromIntent(result.data)
            }.onSuccess { granted ->
                if (granted.accessToken != null) onSignedIn()
                else onError("Google didn't grant Drive access.")
            }.onFailure { onError(describe(it)) }
        }
        // Nothing runs until the caller invokes this lambda.
        return {
            scope.launch {
                try {
                    val result = Identity.getAuthorizationClient(context)
                        .authorize(request())
                        .await()
                    val pending = result.pendingIntent
                    if (result.hasResolution() && pending != null) {
                        // Not yet consented — show Google's consent screen.
                        consent.launch(IntentSenderRequest.Builder(pending.intentSender).build())
                    } else {
                        onSignedIn()
                    }
                } catch (e: CancellationException) {
                    // The screen left while authorizing: nothing to report.
                    throw e
                } catch (e: Exception) {
                    onError(describe(e))
                }
            }
        }
    }
}
