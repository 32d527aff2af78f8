package app.type.data.sync

/** A remote answered with a non-2xx [status]. */
class SyncHttpException(val status: Int, message: String) : Exception(message)
