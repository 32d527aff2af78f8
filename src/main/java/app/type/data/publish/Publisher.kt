package app.type.data.publish

import android.content.Context
import app.type.data.sync.AndroidKeyVault
import app.type.data.sync.KeyVault
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Writes finished pages into a GitHub repository and lets Pages serve them:
 * one folder per page and a generated index.
 *
 * Both kinds of page live in the same repo. A public page's address is its
 * name. A link page's repo file is the sealed envelope; its key travels in the
 * URL fragment and is kept on this device, wrapped by the key vault.
 */
class Publisher(
    context: Context,
    private val vault: KeyVault = AndroidKeyVault(),
    private val apiFactory: (String) -> GitHubApi = { GitHubApi(it) },
    prefsName: String = "publish",
    private val iterations: Int = 600000,
) {
    data class Site(val owner: String, val repo: String, val branch: String, val url: String)

    private val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    private val secrets = HashMap<String, Secret>()

    private val _site = MutableStateFlow(loadSite())
    val site: StateFlow<Site?> = _site
    private val _pages = MutableStateFlow(loadPages())
    val pages: StateFlow<Map<String, PublishedPage>> = _pages

    suspend fun connect(token: String, repo: String) {
        val api = apiFactory(token.trim())
        val owner = api.login()
        val name = repo.trim()
        val info = api.repo(owner, name)
            ?: error("Couldn't find $owner/$name. Create it on GitHub as a public repository, and give the token access to it.")
        // Refuse a private repository before anything is written to it.
        if (info.optBoolean("private")) error(
            "$owner/$name is private. GitHub Pages is free for public repositories: make it public, or use another one.",
        )
        val branch = info.optString("default_branch", "main")

        if (api.fileSha(owner, name, "index.html", branch) == null) {
            api.putFile(
                owner, name, "index.html", branch,
                indexHtml(owner, emptyList()).toByteArray(), "Set up Type pages",
            )
        }
        val url = api.enablePages(owner, name, branch)

        prefs.edit()
            .putString("token", vault.wrap(token.trim().toByteArray()))
            .putString("owner", owner)
            .putString("repo", name)
            .putString("branch", branch)
            .putString("url", url)
            .apply()
        _site.value = loadSite()
    }

    fun disconnect() {
        prefs.edit()
            .remove("token").remove("owner").remove("repo").remove("branch").remove("url").remove("pages")
            .apply()
        secrets.clear()
        _site.value = null
        _pages.value = emptyMap()
    }

    /**
     * Publishes rendered HTML. Returns what to copy — which, for a link page,
     * is the full address with the key in it.
     *
     * The index is rewritten only when the public set changes; a link page
     * isn't listed, so republishing one doesn't touch it beyond its own folder.
     */
    suspend fun publish(
        uid: String,
        title: String,
        html: String,
        access: PageAccess = currentAccess(uid),
        newLink: Boolean = false,
    ): PublishedPage {
        val site = _site.value ?: error("Set up publishing in Settings first.")
        val api = api()
        val current = _pages.value.toMutableMap()

        val existing = current[uid]
        val taken = current.values.filter { it.uid != uid }.map { it.slug }.toSet()
        // Keep the address across republish while the kind of access is unchanged.
        val keepAddress = existing != null && existing.private == (access is PageAccess.Link)

        val page = when (access) {
            is PageAccess.Link -> {
                val old = if (keepAddress) secrets[uid] else null
                val key = if (old != null && !newLink) old.linkKey else ProtectedPage.newLinkKey()
                // No password given keeps the old one; an empty one removes it.
                val password = when (val p = access.password) {
                    null -> old?.password
                    "" -> null
                    else -> p
                }
                val slug = if (keepAddress && !newLink) existing!!.slug
                           else uniqueSlug(ProtectedPage.randomSlug(), taken)
                val sealed = ProtectedPage.seal(html, key, password, iterations)
                api.putFile(site.owner, site.repo, "$slug/index.html", site.branch,
                    sealed.toByteArray(), "Publish private page")
                secrets[uid] = Secret(key, password)
                PublishedPage(
                    uid, slug, title,
                    // The key rides in the fragment, which never reaches the host.
                    "${site.url}/$slug/" + ProtectedPage.fragment(key),
                    true,
                    password != null,
                )
            }
            else -> {
                val slug = if (keepAddress) existing!!.slug
                           else uniqueSlug(slugify(title), taken)
                api.putFile(site.owner, site.repo, "$slug/index.html", site.branch,
                    html.toByteArray(), "Publish $title")
                secrets.remove(uid)
                PublishedPage(uid, slug, title, "${site.url}/$slug/")
            }
        }

        if (existing != null && existing.slug != page.slug) {
            api.deleteFile(site.owner, site.repo, "${existing.slug}/index.html", site.branch, "Move page")
        }
        current[uid] = page
        savePages(current)
        // Only re-list when the public set changed.
        if (access !is PageAccess.Link || existing?.private == false) writeIndex(api, site, current.values.toList())
        return page
    }

    /** What publishing would give, given what's already out there. */
    fun currentAccess(uid: String): PageAccess {
        val page = _pages.value[uid] ?: return PageAccess.Public
        return if (page.private) PageAccess.Link() else PageAccess.Public
    }

    suspend fun unpublish(uid: String) {
        val site = _site.value ?: return
        val page = _pages.value[uid] ?: return
        val api = api()
        api.deleteFile(site.owner, site.repo, "${page.slug}/index.html", site.branch, "Unpublish ${page.title}")
        val current = _pages.value - uid
        secrets.remove(uid)
        savePages(current)
        if (!page.private) writeIndex(api, site, current.values.toList())
    }

    private fun api(): GitHubApi {
        val token = prefs.getString("token", null) ?: error("Set up publishing in Settings first.")
        return apiFactory(String(vault.unwrap(token)))
    }

    /** Rewrites the site index; [indexHtml] lists only the public pages. */
    private suspend fun writeIndex(api: GitHubApi, site: Site, pages: List<PublishedPage>) {
        api.putFile(site.owner, site.repo, "index.html", site.branch,
            indexHtml(site.owner, pages).toByteArray(), "Update index")
    }

    // ---- state -----------------------------------------------------------

    private fun loadSite(): Site? {
        val owner = prefs.getString("owner", null) ?: return null
        if (prefs.getString("token", null) == null) return null
        return Site(
            owner = owner,
            repo = prefs.getString("repo", "")!!,
            branch = prefs.getString("branch", "main")!!,
            url = prefs.getString("url", "")!!,
        )
    }

    private fun loadPages(): Map<String, PublishedPage> {
        val json = runCatching { JSONObject(prefs.getString("pages", "{}")!!) }.getOrDefault(JSONObject())
        val out = LinkedHashMap<String, PublishedPage>()
        for (uid in json.keys()) {
            val o = json.getJSONObject(uid)
            val blob = o.optString("secret").takeIf { it.isNotEmpty() }

            // A public page needs nothing recovered.
            if (blob == null && !o.optBoolean("private")) {
                out[uid] = PublishedPage(uid, o.getString("slug"), o.getString("title"), o.getString("url"))
                continue
            }

            // A secret that can't be unwrapped is dropped; the page stays listed without its key.
            val secret = blob?.let { enc ->
                runCatching { JSONObject(String(vault.unwrap(enc))) }.getOrNull()
            }?.let { s ->
                Secret(ProtectedPage.fromB64url(s.getString("key")), s.optString("password").takeIf { it.isNotEmpty() })
            }
            if (secret != null) secrets[uid] = secret

            // The key rides in the fragment, which never reaches the host.
            out[uid] = PublishedPage(
                uid,
                o.getString("slug"),
                o.getString("title"),
                o.getString("url") + (secret?.let { ProtectedPage.fragment(it.linkKey) } ?: ""),
                true,
                secret?.password != null,
            )
        }
        return out
    }

    private fun savePages(pages: Map<String, PublishedPage>) {
        prefs.edit().putString("pages", JSONObject().also { json ->
            for (p in pages.values) {
                val o = JSONObject()
                    .put("slug", p.slug)
                    .put("title", p.title)
                    .put("url", p.url.substringBefore('#'))
                if (p.private) o.put("private", true)

                // The link key and password are stored wrapped by the vault.
                secrets[p.uid]?.let { s ->
                    val secret = JSONObject().put("key", ProtectedPage.b64url(s.linkKey))
                    s.password?.let { secret.put("password", it) }
                    o.put("secret", vault.wrap(secret.toString().toByteArray()))
                }
                json.put(p.uid, o)
            }
        }.toString()).apply()
        _pages.value = pages
    }

    private class Secret(val linkKey: ByteArray, val password: String?)

    companion object {
        fun slugify(title: String): String =
            title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(60).trim('-').ifEmpty { "page" }

        fun uniqueSlug(base: String, taken: Set<String>): String {
            if (base !in taken) return base
            var n = 2
            while ("$base-$n" in taken) n++
            return "$base-$n"
        }

        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        fun indexHtml(owner: String, all: List<PublishedPage>): String {
            // The index is public, so it lists public pages only.
            val pages = all.filter { !it.private }.sortedBy { it.title.lowercase() }
            val items = pages.joinToString("\n") { """<li><a href="${esc(it.slug)}/">${esc(it.title)}</a></li>""" }
            return """
                |<!doctype html>
                |<html lang="en">
                |<head>
                |<meta charset="utf-8">
                |<meta name="viewport" content="width=device-width, initial-scale=1">
                |<meta name="generator" content="Type">
                |<title>${esc(owner)}'s pages</title>
                |<style>
                |:root { color-scheme: light dark; --ink: #1c1c1c; --muted: #6b7280; --link: #0b75c9; --paper: #fff; --line: #e8e8e8; }
                |@media (prefers-color-scheme: dark) { :root { --ink: #e4e4e4; --muted: #9ca3af; --link: #4db3ff; --paper: #000; --line: #262626; } }
                |body { margin: 0; background: var(--paper); color: var(--ink); font: 18px/1.6 system-ui, sans-serif; }
                |main { max-width: 40rem; margin: 0 auto; padding: 48px 24px; }
                |h1 { font-size: 1.6em; margin: 0 0 24px; }
                |ul { list-style: none; padding: 0; margin: 0; }
                |li { border-bottom: 1px solid var(--line); }
                |a { display: block; padding: 14px 0; color: var(--link); text-decoration: none; }
                |p { color: var(--muted); }
                |</style>
                |</head>
                |<body>
                |<main>
                |<h1>Pages</h1>
                |${if (pages.isEmpty()) "<p>Nothing published yet.</p>" else items}
                |</main>
                |</body>
                |</html>
                |
            """.trimMargin()
        }
    }
}
