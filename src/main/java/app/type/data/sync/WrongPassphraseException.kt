package app.type.data.sync

/** The passphrase doesn't open the space's check blob. */
class WrongPassphraseException : Exception("That passphrase doesn't open your synced notes. Use the one you chose on your first device.")
