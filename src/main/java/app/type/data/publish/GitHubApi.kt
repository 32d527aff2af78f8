package app.type.data.publish

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The few GitHub REST calls publishing needs: who the token belongs to, the repository, its files
 * (contents API, one commit per change) and its Pages site.
 *
 * The base URL is GitHub's unless the system property `app.type.github.api` names another one.
 */
class GitHubApi(
    private val token: String,
    private val base: String = (System.getProperty(BASE_PROPERTY) ?: "https://api.github.com").trimEnd('/'),
) {
    /** The login of the token's owner. */
    suspend fun login(): String = JSONObject(request("GET", "/user")!!).getString("login")

    /** The repository, or null when it doesn't exist or the token can't see it. */
    suspend fun repo(owner: String, name: String): JSONObject? =
        request("GET", "/repos/$owner/$name", notFound = true)?.let(::JSONObject)

    /** The blob sha of a file on [branch], or null when there is no such file. */
    suspend fun fileSha(owner: String, repo: String, path: String, branch: String): String? =
        request("GET", "/repos/$owner/$repo/contents/$path?ref=$branch", notFound = true)
            ?.let { JSONObject(it).optString("sha").ifEmpty { null } }

    /** Creates or replaces a file; replacing needs the current sha. */
    suspend fun putFile(owner: String, repo: String, path: String, branch: String, content: ByteArray, message: String) {
        val body = JSONObject()
            .put("message", message)
            .put("content", Base64.getEncoder().encodeToString(content))
            .put("branch", branch)
        fileSha(owner, repo, path, branch)?.let { body.put("sha", it) }
        request("PUT", "/repos/$owner/$repo/contents/$path", body)
    }

    /** Deletes a file; one that is already gone is left as it is. */
    suspend fun deleteFile(owner: String, repo: String, path: String, branch: String, message: String) {
        val sha = fileSha(owner, repo, path, branch) ?: return
        request(
            "DELETE", "/repos/$owner/$repo/contents/$path",
            JSONObject().put("message", message).put("sha", sha).put("branch", branch),
        )
    }

    /** Turns Pages on for [branch] (root folder) and returns the site's address, without a trailing slash. */
    suspend fun enablePages(owner: String, repo: String, branch: String): String {
        val source = JSONObject().put("source", JSONObject().put("branch", branch).put("path", "/"))
        // 409: Pages is already on; its address comes from the site's own record.
        val site = request("POST", "/repos/$owner/$repo/pages", source, conflict = true)
            ?: request("GET", "/repos/$owner/$repo/pages")!!
        return JSONObject(site).getString("html_url").trimEnd('/')
    }

    /** Returns the response body; null for a 404 when [notFound] allows it, or a 409 when [conflict] does. */
    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        notFound: Boolean = false,
        conflict: Boolean = false,
    ): String? = withContext(Dispatchers.IO) {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Accept", "application/vnd.github+json")
            conn.setRequestProperty("X-GitHub-Api-Version", "2022-11-28")
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val status = conn.responseCode
            when {
                status in 200..299 -> conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
                status == 404 && notFound -> null
                status == 409 && conflict -> null
                else -> {
                    // GitHub explains a refusal in the body's "message".
                    val message = runCatching {
                        JSONObject(String(conn.errorStream.readBytes(), Charsets.UTF_8)).getString("message")
                    }.getOrNull()
                    throw IOException(
                        if (status == 401) "GitHub didn't accept the token" + (message?.let { " ($it)." } ?: ".")
                        else "GitHub error $status" + (message?.let { ": $it" } ?: ""),
                    )
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** System property naming another API base URL (a stand-in on 127.0.0.1). */
        const val BASE_PROPERTY = "app.type.github.api"
    }
}
