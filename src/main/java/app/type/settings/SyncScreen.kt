/*
 * Renders the sync settings page. While the status from SyncManager is anything but Off, it shows
 * the connected view, with status details, a manual sync button and a disconnect action. Otherwise
 * it shows one of two setup forms, the Google Drive form or a pasted Worker link form, and a
 * saveable flag switches between them. Each form keeps its fields, busy flag and error text in
 * rememberSaveable state and checks input when the button is pressed. It then launches a coroutine
 * that passes the MutableState holders, not their values, to a connect action, so the action can
 * update the form directly. Once the collected status leaves Off, the connected view replaces the
 * form.
 */
package app.type.settings

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.type.data.sync.SyncManager
import app.type.data.sync.SyncStatus
import app.type.sync.GoogleDrive
import app.type.ui.design.ActionTone
import app.type.ui.design.LineField
import app.type.ui.design.RowValue
import app.type.ui.design.SectionLabel
import app.type.ui.design.SettingRow
import app.type.ui.design.TText
import app.type.ui.design.TextAction
import app.type.ui.design.TypeDialog
import app.type.ui.design.TypeTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Sync setup and status. Two paths:
 *  - Google Drive (default): sign in with Google, encrypted client-side
 *    with a passphrase.
 *  - Advanced: a self-hosted Cloudflare Worker via a pasted link.
 */
@Composable
fun SyncScreen(sync: SyncManager, onBack: () -> Unit) {
  // Every new status value recomposes the page and picks the branch below again, with collection
  // tied to the lifecycle.
  val status by sync.status.collectAsStateWithLifecycle()
  // Saved across recreation. It only matters while status is Off, because any other status shows
  // Connected whatever this flag holds.
  var advanced by rememberSaveable { mutableStateOf(false) }

  Page(title = "Sync", back = "Settings", onBack = onBack) {
    // Copied to a local so the check below can smart-cast it, since a delegated property cannot be
    // smart-cast.
    val s = status
    // Syncing, Idle and Failed all count as connected here.
    if (s !is SyncStatus.Off) {
      Connected(sync, s)
    } else if (advanced) {
      WorkerConnect(sync)
      Spacer(Modifier.height(16.dp))
      TextAction(
          "‹ Use Google Drive instead",
          onClick = { advanced = false },
      )
    } else {
      DriveConnect(sync)
      SectionLabel("Advanced")
      TextAction(
          "Use my own Cloudflare Worker",
          onClick = { advanced = true },
      )
    }
  }
}

@Composable
private fun DriveConnect(sync: SyncManager) {
  val scope = rememberCoroutineScope()
  val colors = TypeTheme.colors
  // Each holder is kept as its own val because the action helpers take the MutableState and write
  // to it. The `by` delegates next to them read and write that same state.
  val signedInState = rememberSaveable { mutableStateOf(false) }
  var signedIn by signedInState
  // Determined by probing Drive after sign-in: true = no synced space
  // exists yet (first device), false = a space exists (further device).
  var firstDevice by rememberSaveable { mutableStateOf<Boolean?>(null) }
  val passState = rememberSaveable { mutableStateOf("") }
  var pass by passState
  val repeatState = rememberSaveable { mutableStateOf("") }
  var repeat by repeatState
  val busyState = rememberSaveable { mutableStateOf(false) }
  var busy by busyState
  val problemState = rememberSaveable { mutableStateOf<String?>(null) }
  var problem by problemState

  // Returns a launcher that the sign-in button calls. onSignedIn starts the Drive probe, and
  // onError shows the message and releases the button.
  val signIn =
      GoogleDrive.rememberSignIn(
          onSignedIn = {
            signedIn = true
            busy = true
            scope.launch {
              try {
                // A plain, unremembered holder that the sign-in action fills. It is read right
                // after the call returns.
                val newSpace = mutableStateOf(false)
                // A failed probe is reported and signs out inside; firstDevice then stays unknown.
                driveSignInAction(sync, newSpace, problemState, signedInState, busyState)
                // If the action signed out, signedIn is now false, so firstDevice becomes null and
                // the sign-in button comes back. For example, a failed probe leaves signedIn
                // false, so this stores null rather than false.
                firstDevice = newSpace.value.takeIf { signedIn }
              } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still ends when the composable leaves
                // and its scope is cancelled.
                throw e
              } catch (t: Throwable) {
                problem = t.message ?: "Couldn't read your Drive."
                signedIn = false
              } finally {
                // Runs on every outcome, including cancellation, so the button can never stay
                // stuck on "Checking Drive…".
                busy = false
              }
            }
          },
          onError = {
            problem = it
            busy = false
          },
      )

  TText(
      "Your notes are encrypted on this phone with a passphrase only you " +
          "know, then kept in a hidden app folder in your Google Drive. " +
          "Google can't read them, and Type can't see your other Drive files.",
      style = TypeTheme.type.caption,
      color = colors.inkMuted,
  )
  Spacer(Modifier.height(12.dp))
  when {
    // The sign-in button stays until the user is signed in and the probe has answered. A null
    // firstDevice also covers a probe that failed.
    !signedIn || firstDevice == null -> {
      TextAction(
          if (busy) "Checking Drive…" else "Sign in with Google",
          tone = ActionTone.Primary,
          enabled = !busy,
          onClick = {
            problem = null
            busy = true
            signIn()
          },
      )
    }
    else -> {
      SectionLabel("Passphrase")
      LineField(
          value = pass,
          onChange = {
            pass = it
            problem = null
          },
          placeholder = "Use the same one on every device",
          password = true,
      )
      // Only a first device has to confirm the passphrase. A further device must match the
      // passphrase already used elsewhere.
      if (firstDevice == true) {
        SectionLabel("Repeat passphrase")
        LineField(
            value = repeat,
            onChange = {
              repeat = it
              problem = null
            },
            password = true,
        )
        Spacer(Modifier.height(8.dp))
        TText(
            "First device: this creates your sync space. If you forget the " +
                "passphrase, the synced copy can't be decrypted. Your notes " +
                "on this phone are unaffected.",
            style = TypeTheme.type.caption,
            color = colors.inkMuted,
        )
      } else {
        Spacer(Modifier.height(8.dp))
        TText(
            "Found your synced notes in Drive. Enter the passphrase you " +
                "chose on your other device.",
            style = TypeTheme.type.caption,
            color = colors.inkMuted,
        )
      }
      Spacer(Modifier.height(12.dp))
      TextAction(
          when {
            busy -> "Connecting…"
            firstDevice == true -> "Create and sync"
            else -> "Connect"
          },
          tone = ActionTone.Primary,
          enabled = !busy,
          onClick = {
            when {
              // Length is checked before the match. With pass "abc", the length message shows even
              // if repeat differs.
              pass.length < 8 -> problem = "Use at least 8 characters. A few words is best."
              firstDevice == true && repeat != pass -> problem = "The passphrases don't match."
              else -> {
                busy = true
                // busy is set before launching, so the button is disabled and a second tap cannot
                // start another connect.
                scope.launch {
                  try {
                    // Only the catch below clears busy. On a normal return, busy holds whatever
                    // the action left in busyState.
                    driveConnectAction(sync, passState, repeatState, problemState, busyState)
                  } catch (e: CancellationException) {
                    throw e
                  } catch (t: Throwable) {
                    problem = t.message ?: "Something went wrong."
                    busy = false
                  }
                }
              }
            }
          },
      )
    }
  }
  // Any problem from validation, sign-in or the actions appears here, below the form, in the
  // danger colour.
  problem?.let {
    Spacer(Modifier.height(12.dp))
    TText(it, style = TypeTheme.type.caption, color = colors.danger)
  }
}

@Composable
private fun WorkerConnect(sync: SyncManager) {
  val scope = rememberCoroutineScope()
  val colors = TypeTheme.colors
  val linkState = rememberSaveable { mutableStateOf("") }
  var link by linkState
  val passState = rememberSaveable { mutableStateOf("") }
  var pass by passState
  val repeatState = rememberSaveable { mutableStateOf("") }
  var repeat by repeatState
  // Starts false. Within this form the only writers are the link field, which resets it to false,
  // and workerConnectAction, which receives the holder.
  val firstDeviceState = rememberSaveable { mutableStateOf(false) }
  var firstDevice by firstDeviceState
  val busyState = rememberSaveable { mutableStateOf(false) }
  var busy by busyState
  val problemState = rememberSaveable { mutableStateOf<String?>(null) }
  var problem by problemState

  TText(
      "Sync through a Cloudflare Worker you deploy yourself (see " +
          "sync-worker/ in the source). Notes are encrypted on this phone " +
          "first; the Worker only stores scrambled data.",
      style = TypeTheme.type.caption,
      color = colors.inkMuted,
  )
  SectionLabel("Sync link")
  // Every edit trims whitespace and clears firstDevice, so a changed link must be probed again,
  // and the repeat field hides until then.
  LineField(
      value = link,
      onChange = {
        link = it.trim()
        firstDevice = false
        problem = null
      },
      placeholder = "https://…workers.dev#…",
  )
  SectionLabel("Passphrase")
  LineField(
      value = pass,
      onChange = {
        pass = it
        problem = null
      },
      placeholder = "Use the same one on every device",
      password = true,
  )
  // The repeat field and warning appear only after firstDevice has been set true for the current
  // link.
  if (firstDevice) {
    SectionLabel("Repeat passphrase")
    LineField(
        value = repeat,
        onChange = {
          repeat = it
          problem = null
        },
        password = true,
    )
    Spacer(Modifier.height(8.dp))
    TText(
        "This is a new sync space. If you forget the passphrase, the " +
            "synced copy can't be decrypted. Your notes on this phone are " +
            "unaffected.",
        style = TypeTheme.type.caption,
        color = colors.inkMuted,
    )
  }
  problem?.let {
    Spacer(Modifier.height(12.dp))
    TText(it, style = TypeTheme.type.caption, color = colors.danger)
  }
  Spacer(Modifier.height(12.dp))
  Row(verticalAlignment = Alignment.Top) {
    // parseLink returning null is reported first. The passphrase length is only checked once the
    // link parses.
    TextAction(
        if (busy) "Connecting…" else if (firstDevice) "Create and sync" else "Connect",
        tone = ActionTone.Primary,
        enabled = !busy,
        onClick = {
          val parsed = sync.parseLink(link)
          when {
            parsed == null -> problem = "Paste the full sync link, including the part after #."
            pass.length < 8 -> problem = "Use at least 8 characters. A few words is best."
            else -> {
              busy = true
              scope.launch {
                try {
                  // The match check runs only once firstDevice is already true. On a first press
                  // with firstDevice false, it skips straight to the action.
                  if (firstDevice && repeat != pass) {
                    problem = "The passphrases don't match."
                    busy = false
                  } else {
                    // The first press probes the link; a new space asks for the repeat first.
                    workerConnectAction(sync, firstDeviceState, linkState, repeatState, passState, problemState, busyState)
                  }
                } catch (e: CancellationException) {
                  throw e
                } catch (t: Throwable) {
                  problem = t.message ?: "Something went wrong."
                  busy = false
                }
              }
            }
          }
        },
    )
  }
}

@Composable
private fun Connected(sync: SyncManager, status: SyncStatus) {
  val scope = rememberCoroutineScope()
  val colors = TypeTheme.colors
  var confirmDisconnect by rememberSaveable { mutableStateOf(false) }

  SectionLabel("Status")
  // Failed and Idle both show the last sync time through ago, which turns 0 into "Never".
  SettingRow("Last sync") {
    RowValue(
        when (status) {
          is SyncStatus.Syncing -> "Syncing…"
          is SyncStatus.Failed -> ago(status.lastSync)
          is SyncStatus.Idle -> ago(status.lastSync)
          SyncStatus.Off -> "Off"
        },
        false,
    )
  }
  (status as? SyncStatus.Idle)?.report?.let { r ->
    SettingRow("Last pass") {
      // For example, uploaded 3, downloaded 1 and conflicts 0 give "3 sent · 1 received". The
      // conflicts part is appended only when the count is above zero.
      RowValue(
          "${r.uploaded} sent · ${r.downloaded} received" +
              if (r.conflicts > 0) " · ${r.conflicts} conflicts" else "",
          false,
      )
    }
  }
  (status as? SyncStatus.Failed)?.let {
    // Only Failed carries a message, which is shown under the status rows.
    TText(
        it.message,
        style = TypeTheme.type.caption,
        color = colors.danger,
        modifier = Modifier.padding(top = 8.dp),
    )
  }
  SettingRow("Stored in") { RowValue(sync.location, false) }
  // The launcher is created only in this branch, so its remembered state exists only while Drive
  // sync shows Failed. Its onError ignores sign-in errors, and a successful sign-in runs a sync.
  if (sync.usesDrive && status is SyncStatus.Failed) {
    // After a Drive failure, offer to sign in to Google again from here.
    val signIn =
        GoogleDrive.rememberSignIn(
            onSignedIn = { scope.launch { syncNowAction(sync) } },
            onError = {},
        )
    TextAction(
        label = "Sign in with Google again",
        onClick = signIn,
        tone = ActionTone.Primary,
    )
  }
  Spacer(Modifier.height(8.dp))
  // Disabled while Syncing and enabled in Idle and Failed. Each press launches syncNowAction in
  // the screen's scope.
  TextAction(
      "Sync now",
      tone = ActionTone.Primary,
      enabled = status !is SyncStatus.Syncing,
      onClick = { scope.launch { syncNowAction(sync) } },
  )
  TText(
      "Syncs when the app opens, when you close a file, and when you " +
          "leave the app. If the same file changed on two devices, the " +
          "other version is kept as a “(conflict)” copy.",
      style = TypeTheme.type.caption,
      color = colors.inkMuted,
      modifier = Modifier.padding(top = 8.dp),
  )

  SectionLabel("This device")
  TextAction("Disconnect", tone = ActionTone.Danger, onClick = { confirmDisconnect = true })
  // The flag is saveable, so an open dialog survives recreation. Cancel, dismiss and Disconnect
  // all clear it, and Disconnect also calls sync.disconnect.
  if (confirmDisconnect) {
    TypeDialog(
        title = "Disconnect sync?",
        onDismiss = { confirmDisconnect = false },
        actions = {
          TextAction("Cancel", onClick = { confirmDisconnect = false })
          TextAction(
              "Disconnect",
              tone = ActionTone.Danger,
              onClick = {
                confirmDisconnect = false
                sync.disconnect()
              },
          )
        },
    ) {
      TText(
          "This phone stops syncing and forgets the key. Your notes stay " +
              "on the phone, and the encrypted copy stays where it is.",
          style = TypeTheme.type.caption,
          color = colors.inkMuted,
      )
    }
  }
}

/**
 * A time of 0 means no sync has happened yet. Any difference under a minute, including a timestamp
 * slightly in the future, gives "Just now". Older times go to DateUtils relative to now: 30
 * seconds ago gives "Just now", and 5 minutes ago gives "5 minutes ago".
 */
private fun ago(time: Long): String =
    when {
      time == 0L -> "Never"
      System.currentTimeMillis() - time < 60_000L -> "Just now"
      else -> DateUtils.getRelativeTimeSpanString(time).toString()
    }
