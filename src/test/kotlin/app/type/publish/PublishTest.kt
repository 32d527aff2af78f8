/*
 * Exercises publishing end to end: each test connects a Publisher to a GitHubStub server started
 * in setUp, publishes or unpublishes notes, then checks what the server holds, either as
 * repository files or through the site URLs it serves. setUp sets GitHubApi.BASE_PROPERTY to the
 * server's base URL before building the Publisher, and tearDown stops the server and clears the
 * property. Sealed link pages are checked two ways: open() repeats their decryption in the JVM,
 * and chromium() loads them in headless Chromium over the DevTools protocol. A fresh
 * Publisher(context) is built in places to check what was stored, including the "publish"
 * preferences after disconnect.
 */
package app.type.publish

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.type.data.publish.GitHubApi
import app.type.data.publish.PageAccess
import app.type.data.publish.Publisher
import app.type.stubs.AndroidKeyStoreStandIn
import app.type.stubs.GitHubStub
import java.io.File
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Publishing through the app's Publisher (as AppContainer builds it) against the GitHub stand-in. */
@RunWith(RobolectricTestRunner::class)
class PublishTest {
    /**
     * The Robolectric application context, shared by the Publisher under test and the fresh
     * Publishers some tests build to read stored pages back.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var github: GitHubStub
    private lateinit var publisher: Publisher

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        // The server knows one token for user ada, a public repo type-pages that most tests
        // publish to, and a private repo diary used to check that private repos are refused.
        github = GitHubStub().addUser(TOKEN, "ada").addRepo("ada", "type-pages").addRepo("ada", "diary", private = true).start()
        // tearDown clears this property so the server's URL does not carry over into later tests.
        System.setProperty(GitHubApi.BASE_PROPERTY, github.baseUrl)
        publisher = Publisher(context)
    }

    @After fun tearDown() {
        github.stop()
        System.clearProperty(GitHubApi.BASE_PROPERTY)
    }

    /**
     * Reads a file of ada/type-pages straight from the server's storage as text, or null when no
     * such file exists, so tests can check the repo itself rather than the served site.
     */
    private fun file(path: String) = github.file("ada", "type-pages", path)?.decodeToString()

    /**
     * The token is wrapped in spaces while the server registered it without them, so every connect
     * through here relies on surrounding whitespace being ignored.
     */
    private fun connect() = runBlocking { publisher.connect(" $TOKEN ", "type-pages") }

    @Test fun connectRefusesWrongTokenAndPrivateRepo() = runBlocking {
        // runCatching turns each refusal into its exception so the messages can be compared.
        val wrong = runCatching { publisher.connect("nope", "type-pages") }.exceptionOrNull()
        assertTrue(wrong?.message, wrong!!.message!!.contains("didn't accept the token"))
        val private = runCatching { publisher.connect(TOKEN, "diary") }.exceptionOrNull()
        assertEquals("ada/diary is private. GitHub Pages is free for public repositories: make it public, or use another one.", private?.message)
        // Neither failed attempt may leave a site connected.
        assertNull(publisher.site.value)

        connect()
        val site = publisher.site.value!!
        // The site lives at the base URL plus /sites/owner/repo, and right after connecting its
        // root already serves a page saying nothing is published yet.
        assertEquals("${github.baseUrl}/sites/ada/type-pages", site.url)
        assertTrue(URL(site.url + "/").readText().contains("Nothing published yet."))
    }

    @Test fun publicPageIsServedUpdatedAndUnpublished() = runBlocking {
        connect()
        // Going by the expected URL, the title Notes & <Ideas> becomes the slug notes-ideas: the
        // ampersand and angle brackets are dropped, and the words are lower-cased and joined with
        // one hyphen.
        val page = publisher.publish("u1", "Notes & <Ideas>", "<p>first draft</p>", PageAccess.Public)
        assertEquals("${publisher.site.value!!.url}/notes-ideas/", page.url)
        assertEquals("<p>first draft</p>", URL(page.url).readText())
        // The index lists the page under its title with &, < and > written as HTML entities.
        assertTrue(file("index.html")!!.contains("""<li><a href="notes-ideas/">Notes &amp; &lt;Ideas&gt;</a></li>"""))

        // Republishing uid u1 under a new title, with no access argument, keeps the first URL: the
        // slug stays tied to the uid rather than to the latest title.
        val again = publisher.publish("u1", "Notes renamed", "<p>second draft</p>")
        assertEquals(page.url, again.url)
        assertEquals("<p>second draft</p>", URL(page.url).readText())

        // Unpublishing removes both the page file and its index entry, and drops u1 from pages.
        publisher.unpublish("u1")
        assertNull(file("notes-ideas/index.html"))
        assertFalse(file("index.html")!!.contains("notes-ideas"))
        assertTrue(publisher.pages.value.isEmpty())
    }

    @Test fun privateLinkOpensOnlyWithItsKeyAndMovesOnNewLink() = runBlocking {
        connect()
        // The page is served without its text; the key is only in the URL fragment after #, which
        // the browser keeps and does not send with the request.
        val page = publisher.publish("u2", "Secret plan", "<p>meet at noon</p>", PageAccess.Link(""))
        assertTrue(page.private && !page.hasPassword)
        // The part before # is what anyone fetching the bare URL gets.
        val served = URL(page.url.substringBefore('#')).readText()
        assertFalse(served.contains("meet at noon"))
        assertEquals("<p>meet at noon</p>", open(served, page.url.substringAfter('#'), null))
        // Link pages are left out of the public index.
        assertFalse(file("index.html")!!.contains("Secret plan"))

        // A password over the same link; a fresh Publisher reads both secrets back.
        publisher.publish("u2", "Secret plan", "<p>meet at one</p>", PageAccess.Link("tulip"))
        // A new Publisher on the same context finds u2 with the same URL and hasPassword set, so
        // the record outlives the object that wrote it.
        val reloaded = Publisher(context).pages.value["u2"]!!
        assertEquals(page.url, reloaded.url)
        assertTrue(reloaded.hasPassword)
        // The same fragment still opens the page once the password is added: the link key is kept
        // and the password stretches it, as open() does.
        assertEquals("<p>meet at one</p>", open(URL(page.url).readText(), page.url.substringAfter('#'), "tulip"))

        // Link(null) with newLink = true moves the page to a new URL and deletes the old slug's
        // file, yet the text still opens only with tulip, so null keeps the existing password.
        val moved = Publisher(context).publish("u2", "Secret plan", "<p>meet at two</p>", PageAccess.Link(null), newLink = true)
        assertNotEquals(page.url, moved.url)
        assertNull(file(page.slug + "/index.html"))
        assertEquals("<p>meet at two</p>", open(URL(moved.url).readText(), moved.url.substringAfter('#'), "tulip"))
    }

    @Test fun sealedPagesOpenInChromium() = runBlocking {
        // Skipped rather than failed when no Chromium binary is at that path.
        assumeTrue(File("/usr/bin/chromium").exists())
        connect()
        val link = publisher.publish("u3", "Link", "<p>only with the link</p>", PageAccess.Link("")).url
        assertTrue(chromium(link, "only with the link").contains("only with the link"))
        // Without the fragment the page shows a notice instead, and the test waits for that
        // notice's text.
        assertTrue(chromium(link.substringBefore('#'), "opens only with its full link").contains("opens only with its full link"))
        val locked = publisher.publish("u4", "Locked", "<p>behind a password</p>", PageAccess.Link("tulip")).url
        // Fills the password field and submits the form in the page, as a person would, before the
        // text is awaited.
        val fill = """document.getElementById("password").value = "tulip"; document.getElementById("unlock").requestSubmit();"""
        assertTrue(chromium(locked, "behind a password", fill).contains("behind a password"))
    }

    @Test fun disconnectForgetsTokenAndLinks() = runBlocking {
        connect()
        publisher.publish("u5", "Secret", "<p>x</p>", PageAccess.Link(""))
        // Disconnect must clear the in-memory site and pages and the token and pages entries of
        // the "publish" preferences, so a new Publisher starts unconnected.
        publisher.disconnect()
        assertNull(publisher.site.value)
        assertTrue(publisher.pages.value.isEmpty())
        val prefs = context.getSharedPreferences("publish", 0)
        assertNull(prefs.getString("token", null))
        assertNull(prefs.getString("pages", null))
        assertNull(Publisher(context).site.value)
        // Publishing after disconnect is refused with a message pointing to Settings.
        val refused = runCatching { publisher.publish("u5", "Secret", "<p>x</p>") }.exceptionOrNull()
        assertEquals("Set up publishing in Settings first.", refused?.message)
    }

    /** What the sealed page's script does: key from the fragment (stretched by the password), then AES-GCM. */
    private fun open(page: String, fragment: String, password: String?): String {
        // The page carries its sealed data as JSON in a script tag with id sealed: pw says whether
        // a password is needed, it is the PBKDF2 iteration count, iv the GCM nonce and ct the
        // ciphertext with its tag, all base64url.
        val sealed = JSONObject(Regex("""<script id="sealed" type="application/json">(.*?)</script>""").find(page)!!.groupValues[1])
        val b64 = Base64.getUrlDecoder()
        val linkKey = b64.decode(fragment)
        assertEquals(password != null, sealed.getBoolean("pw"))
        // Without a password the link key is the AES key; with one, PBKDF2-HMAC-SHA256 derives a
        // 256-bit key from the password, using the link key as salt and the page's iteration
        // count, so neither the link nor the password alone opens a locked page.
        val key = if (password == null) linkKey else SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), linkKey, sealed.getInt("it"), 256)).encoded
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the GCM tag length in bits; doFinal throws if key, nonce or ciphertext don't
        // match, which fails the test.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, b64.decode(sealed.getString("iv"))))
        return cipher.doFinal(b64.decode(sealed.getString("ct"))).decodeToString()
    }

    /** Opens [url] in headless Chromium, runs [script] in the page and returns the page's text once it shows [expect] (or after 10 s). */
    private fun chromium(url: String, expect: String, script: String = ""): String {
        // Each browser gets a fresh profile directory, which also receives its log and the
        // DevToolsActivePort file and is deleted in finally.
        val profile = Files.createTempDirectory("chromium").toFile()
        // Port 0 lets Chromium pick a free debugging port and write it to DevToolsActivePort;
        // remote-allow-origins=* lets the JDK WebSocket client connect.
        val browser = ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--remote-debugging-port=0",
            "--remote-allow-origins=*", "--user-data-dir=$profile", url).redirectErrorStream(true)
            .redirectOutput(File(profile, "log")).start()
        try {
            val portFile = File(profile, "DevToolsActivePort")
            var target: JSONObject? = null
            // Polls up to 300 times, 100 ms apart (about 30 s), until the port file has two lines
            // and a page target already at an http URL is listed; the file's first line is the
            // port.
            for (i in 0 until 300) {
                if (portFile.isFile && portFile.readLines().size >= 2) {
                    val list = JSONArray(URL("http://127.0.0.1:${portFile.readLines()[0]}/json/list").readText())
                    target = (0 until list.length()).map(list::getJSONObject)
                        .firstOrNull { it.getString("type") == "page" && it.getString("url").startsWith("http") }
                    if (target != null) break
                }
                Thread.sleep(100)
            }
            val replies = LinkedBlockingQueue<JSONObject>()
            val text = StringBuilder()
            // Messages may arrive in fragments: text gathers them until last, then the whole JSON
            // is queued and the buffer cleared, and request(1) asks for the next message.
            val socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI(target!!.getString("webSocketDebuggerUrl")), object : WebSocket.Listener {
                    override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                        text.append(data)
                        if (last) replies.add(JSONObject(text.toString())).also { text.setLength(0) }
                        ws.request(1)
                        return null
                    }
                }).get(30, TimeUnit.SECONDS)
            // The script waits for the page to finish loading at an http URL, runs script, then
            // checks the body text for expect up to 100 times, 100 ms apart, and returns the text
            // either way; JSONObject.quote turns expect into a valid string literal.
            val expression = """(async () => {
                while (document.readyState !== "complete" || !location.href.startsWith("http")) await new Promise(r => setTimeout(r, 50));
                $script
                for (let i = 0; i < 100 && !document.body.innerText.includes(${JSONObject.quote(expect)}); i++) await new Promise(r => setTimeout(r, 100));
                return document.body.innerText; })()"""
            // An evaluation that starts before the page's own document is there is lost with it: ask again.
            for (id in 1..20) {
                socket.sendText(JSONObject().put("id", id).put("method", "Runtime.evaluate").put("params",
                    JSONObject().put("expression", expression).put("awaitPromise", true).put("returnByValue", true)).toString(), true)
                // Skips messages with other ids; if nothing arrives within 60 s, poll gives null,
                // the sequence ends and first throws.
                val reply = generateSequence { replies.poll(60, TimeUnit.SECONDS) }.first { it.optInt("id") == id }
                // A reply with result holds the returned text; one without it means the evaluation
                // was lost, so another id is tried 200 ms later, up to 20.
                reply.optJSONObject("result")?.let { return it.getJSONObject("result").getString("value") }
                Thread.sleep(200)
            }
            error("Chromium never ran the script")
        } finally {
            // The browser is killed and waited for before its profile is deleted, whether or not
            // the script ran.
            browser.destroyForcibly().waitFor()
            profile.deleteRecursively()
        }
    }

    private companion object {
        /**
         * The one token the server accepts, registered for ada in setUp.
         */
        const val TOKEN = "github_pat_test"
    }
}
