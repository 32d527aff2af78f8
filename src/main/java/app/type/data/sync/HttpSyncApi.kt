package app.type.data.sync

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The client of a self-hosted sync Worker. Every call carries `Authorization: Bearer <token>`.
 *
 * - `GET  /meta` -> `{"salt": "<base64>", "check": <bool>}` (the Worker makes the salt on first use)
 * - `GET  /check` -> the check blob (404 when none); `PUT /check` stores it, 409 when one exists
 * - `GET  /objects` -> `{"objects": [{"key": "o/...", "updatedAt": <ms>}]}`
 * - `GET  /objects/<key>` -> the blob; `PUT /objects/<key>?updatedAt=<ms>` stores it
 *
 * Errors come as `{"error": "<message>"}` with a non-2xx status.
 */
class HttpSyncApi(
    private val endpoint: String,
    private val token: String,
) : SyncApi {

    override suspend fun meta(): Pair<String, Boolean> {
        val json = JSONObject(String(request("GET", "/meta"), Charsets.UTF_8))
        return json.getString("salt") to json.getBoolean("check")
    }

    override suspend fun getCheck(): ByteArray = request("GET", "/check")

    override suspend fun putCheck(blob: ByteArray): Boolean =
        try {
            request("PUT", "/check", blob)
            true
        } catch (e: SyncHttpException) {
            // Another device stored its check first.
            if (e.status == 409) false else throw e
        }

    override suspend fun list(): List<RemoteObject> {
        val objects = JSONObject(String(request("GET", "/objects"), Charsets.UTF_8)).getJSONArray("objects")
        return (0 until objects.length()).map {
            val o = objects.getJSONObject(it)
            RemoteObject(o.getString("key"), o.getLong("updatedAt"))
        }
    }

    override suspend fun get(key: String): ByteArray = request("GET", "/objects/${enc(key)}")

    override suspend fun put(key: String, blob: ByteArray, updatedAt: Long) {
        request("PUT", "/objects/${enc(key)}?updatedAt=$updatedAt", blob)
    }

    private suspend fun request(method: String, path: String, body: ByteArray? = null): ByteArray =
        withContext(Dispatchers.IO) {
            val conn = URL(endpoint + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/octet-stream")
                    conn.setFixedLengthStreamingMode(body.size)
                    conn.outputStream.use { it.write(body) }
                }
                val status = conn.responseCode
                if (status == 401) throw SyncHttpException(status, "The sync link's token was rejected.")
                if (status !in 200..299) {
                    val message = runCatching {
                        JSONObject(String(conn.errorStream.readBytes(), Charsets.UTF_8)).getString("error")
                    }.getOrNull()
                    throw SyncHttpException(status, message ?: "Sync server error $status")
                }
                conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
