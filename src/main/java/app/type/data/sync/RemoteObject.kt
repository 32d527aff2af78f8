package app.type.data.sync

/** One object on the remote: its key ("o/...") and the updatedAt it was stored with. */
data class RemoteObject(val key: String, val updatedAt: Long)
