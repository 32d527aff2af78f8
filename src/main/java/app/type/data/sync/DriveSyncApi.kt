/*
 * Stores sync objects as files in the Google Drive appDataFolder over plain HTTP, mapping each key
 * "o/x" to a file named "o_x" whose update time sits in the appProperty "u". Two extra files, a
 * salt and a check, are looked up by earliest creation time, so clients that create them at the
 * same time all settle on one copy. Every lookup goes through query, which pages through the file
 * listing. list rebuilds the ids cache, which get and put read before they fall back to a query.
 * All HTTP calls pass through request, which fetches the access token once and reuses it for the
 * instance.
 */
package app.type.data.sync

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DriveSyncApi(
    private val accessToken: suspend () -> String,
    private val api: String = "https://www.googleapis.com/drive/v3",
    private val upload: String = "https://www.googleapis.com/upload/drive/v3",
) : SyncApi {

    /**
     * u comes from appProperties "u" and is 0 when that value is missing or not a number; created
     * is the raw createdTime string, which findOldest compares as text.
     */
    private data class DriveFile(val id: String, val name: String, val u: Long, val created: String)

    /**
     * Filled on the first request and reused after that; nothing here resets it.
     */
    private var cachedToken: String? = null
    /**
     * Maps object keys such as "o/abc" to Drive file ids; list replaces the whole map, and put
     * adds an entry after it creates a file.
     */
    private val ids = HashMap<String, String>()

    override suspend fun meta(): Pair<String, Boolean> {
        // When no salt file exists, 16 random bytes are Base64-encoded and uploaded, then the
        // oldest salt is looked up again, so a salt made at the same time by another client wins
        // if it was created first.
        val salt = findOldest(SALT)
            ?: create(
                SALT,
                Base64.getEncoder()
                    .encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })
                    .toByteArray(Charsets.UTF_8),
                0L,
            ).let { findOldest(SALT)!! }
        // The Boolean is true when a check file already exists.
        return String(download(salt.id), Charsets.UTF_8) to (findOldest(CHECK) != null)
    }

    override suspend fun getCheck(): ByteArray =
        download((findOldest(CHECK) ?: throw SyncHttpException(404, "No check")).id)

    override suspend fun putCheck(blob: ByteArray): Boolean {
        // An existing check is never replaced; false means one is already there.
        if (findOldest(CHECK) != null) return false
        create(CHECK, blob, 0L)
        // Reads back the oldest check and returns true only if its bytes equal blob, which means
        // this upload is the one that counts.
        val file = findOldest(CHECK) ?: return false
        return download(file.id).contentEquals(blob)
    }

    override suspend fun list(): List<RemoteObject> {
        val newest = HashMap<String, DriveFile>()
        // The contains query can match names that do not start with the prefix, so the startsWith
        // test removes them.
        for (file in query("name contains '$PREFIX'")) {
            if (!file.name.startsWith(PREFIX)) continue
            val key = "o/" + file.name.removePrefix(PREFIX)
            val held = newest[key]
            // Duplicate names keep the file with the largest u; files "o_a" with u 5 and u 9 give
            // RemoteObject("o/a", 9).
            if (held == null || file.u > held.u) newest[key] = file
        }
        // Cleared first so ids of files missing from this listing do not linger.
        ids.clear()
        newest.forEach { (key, file) -> ids[key] = file.id }
        return newest.map { (key, file) -> RemoteObject(key, file.u) }
    }

    override suspend fun get(key: String): ByteArray {
        // Uses the cached id, otherwise the file with the highest u under the derived name.
        val id = ids[key] ?: findNewest(nameOf(key))?.id
            ?: throw SyncHttpException(404, "Not found")
        return download(id)
    }

    override suspend fun put(key: String, blob: ByteArray, updatedAt: Long) {
        // A file that already exists is patched with the new bytes and new u, so it keeps its id;
        // otherwise a new file is created and its id is cached.
        val existing = ids[key] ?: findNewest(nameOf(key))?.id
        if (existing != null) {
            multipart(
                "PATCH",
                "$upload/files/$existing?uploadType=multipart&fields=id",
                JSONObject().put("appProperties", JSONObject().put("u", updatedAt.toString())),
                blob,
            )
        } else {
            ids[key] = create(nameOf(key), blob, updatedAt)
        }
    }

    /**
     * nameOf("o/abc") gives "o_abc"; a key without "o/" just gets the prefix.
     */
    private fun nameOf(key: String) = PREFIX + key.removePrefix("o/")

    // Drive query strings escape backslashes and single quotes with a backslash.
    private fun escape(s: String) = s.replace("\\", "\\\\").replace("'", "\\'")

    private suspend fun findOldest(name: String) =
        query("name = '${escape(name)}'").minByOrNull { it.created }

    private suspend fun findNewest(name: String) =
        query("name = '${escape(name)}'").maxByOrNull { it.u }

    private suspend fun query(q: String): List<DriveFile> {
        val out = ArrayList<DriveFile>()
        var pageToken: String? = null
        do {
            // Every query is limited to untrashed files in appDataFolder and asks only for the
            // fields that DriveFile reads.
            val url = "$api/files?spaces=appDataFolder&pageSize=1000" +
                "&fields=${enc("nextPageToken,files(id,name,appProperties,createdTime)")}" +
                "&q=${enc("$q and trashed = false")}" +
                (pageToken?.let { "&pageToken=${enc(it)}" } ?: "")
            val json = JSONObject(String(request("GET", url), Charsets.UTF_8))
            val files = json.optJSONArray("files") ?: JSONArray()
            for (i in 0 until files.length()) {
                val obj = files.getJSONObject(i)
                out += DriveFile(
                    id = obj.getString("id"),
                    name = obj.getString("name"),
                    u = obj.optJSONObject("appProperties")?.optString("u")?.toLongOrNull() ?: 0L,
                    created = obj.optString("createdTime"),
                )
            }
            // optString returns "" when no token is present, and ifEmpty turns that into null,
            // which ends the loop.
            pageToken = json.optString("nextPageToken").ifEmpty { null }
        } while (pageToken != null)
        return out
    }

    private suspend fun download(id: String): ByteArray =
        request("GET", "$api/files/$id?alt=media")

    private suspend fun create(name: String, body: ByteArray, u: Long): String {
        val meta = JSONObject()
            .put("name", name)
            .put("parents", JSONArray().put("appDataFolder"))
            .put("appProperties", JSONObject().put("u", u.toString()))
        val result = multipart("POST", "$upload/files?uploadType=multipart&fields=id", meta, body)
        return JSONObject(String(result, Charsets.UTF_8)).getString("id")
    }

    private suspend fun multipart(
        method: String,
        url: String,
        meta: JSONObject,
        body: ByteArray,
    ): ByteArray {
        // Builds a multipart/related body with CRLF line endings: a JSON metadata part, then the
        // raw bytes, then the closing boundary.
        val boundary = "type-${System.nanoTime()}"
        val out = ByteArrayOutputStream()
        fun line(s: String) = out.write("$s\r\n".toByteArray(Charsets.UTF_8))
        line("--$boundary")
        line("Content-Type: application/json; charset=UTF-8")
        line("")
        line(meta.toString())
        line("--$boundary")
        line("Content-Type: application/octet-stream")
        line("")
        out.write(body)
        line("")
        line("--$boundary--")
        return request(method, url, out.toByteArray(), "multipart/related; boundary=$boundary")
    }

    private suspend fun request(
        method: String,
        url: String,
        body: ByteArray? = null,
        type: String? = null,
    ): ByteArray {
        // The token is fetched before the switch to Dispatchers.IO; only the connection work runs
        // there.
        val token = cachedToken ?: accessToken().also { cachedToken = it }
        return withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                // HttpURLConnection has no PATCH; send POST with a method override header.
                if (method == "PATCH") {
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
                } else {
                    conn.requestMethod = method
                }
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", type)
                    // Fixed-length mode sends Content-Length up front, so the body is streamed
                    // rather than buffered again.
                    conn.setFixedLengthStreamingMode(body.size)
                    conn.outputStream.use { it.write(body) }
                }
                val status = conn.responseCode
                if (status !in 200..299) {
                    // Reads error.message from a JSON error body; if the body is missing or has
                    // another shape, the generic message is used.
                    val message = runCatching {
                        JSONObject(String(conn.errorStream.readBytes(), Charsets.UTF_8))
                            .getJSONObject("error").getString("message")
                    }.getOrNull()
                    throw SyncHttpException(status, message ?: "Google Drive error $status")
                }
                conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * PREFIX must match both nameOf and the filter in list, or objects would not be found.
     */
    private companion object {
        const val SALT = "meta-salt"
        const val CHECK = "meta-check"
        const val PREFIX = "o_"
    }
}
