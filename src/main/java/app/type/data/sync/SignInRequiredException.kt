package app.type.data.sync

/** Google Drive needs the user's consent again; only the Sync screen can ask for it. */
class SignInRequiredException : Exception("Google sign-in needed. Open Sync and sign in again.")
