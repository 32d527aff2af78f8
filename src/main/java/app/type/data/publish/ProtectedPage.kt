package app.type.data.publish

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * A private page: the note's HTML sealed with AES-GCM inside a small page that opens itself in the
 * browser (WebCrypto). The key is the link's fragment, which browsers never send to the host. With
 * a password, the AES key is PBKDF2-SHA-256 of the password, salted with the link's key, so both
 * the full link and the password are needed.
 */
object ProtectedPage {
    private val random = SecureRandom()

    /** A fresh 256-bit link key. */
    fun newLinkKey(): ByteArray = ByteArray(32).also(random::nextBytes)

    /** An unguessable folder name, so a private page's address says nothing about it. */
    fun randomSlug(): String = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** The link's fragment carrying [key], "#" included. */
    fun fragment(key: ByteArray): String = "#" + b64url(key)

    fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun fromB64url(text: String): ByteArray = Base64.getUrlDecoder().decode(text)

    /** The AES key a page is sealed under: the link key itself, or the password stretched over it. */
    private fun pageKey(key: ByteArray, password: String?, iterations: Int): ByteArray =
        if (password == null) key
        else SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), key, iterations, 256)).encoded

    /** The self-opening page holding [html] encrypted; nothing of the note is readable in it. */
    fun seal(html: String, key: ByteArray, password: String?, iterations: Int): String {
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(pageKey(key, password, iterations), "AES"), GCMParameterSpec(128, iv))
        val sealed = JSONObject()
            .put("v", 1)
            .put("iv", b64url(iv))
            .put("ct", b64url(cipher.doFinal(html.toByteArray(Charsets.UTF_8))))
            .put("pw", password != null)
            .put("it", iterations)
        return PAGE.replace("%SEALED%", sealed.toString())
    }

    private val PAGE = """
        |<!doctype html>
        |<html lang="en">
        |<head>
        |<meta charset="utf-8">
        |<meta name="viewport" content="width=device-width, initial-scale=1">
        |<meta name="robots" content="noindex">
        |<meta name="referrer" content="no-referrer">
        |<meta name="generator" content="Type">
        |<title>Private page</title>
        |<style>
        |:root { color-scheme: light dark; --ink: #1c1c1c; --muted: #6b7280; --paper: #fff; --line: #d4d4d4; }
        |@media (prefers-color-scheme: dark) { :root { --ink: #e4e4e4; --muted: #9ca3af; --paper: #000; --line: #404040; } }
        |body { margin: 0; background: var(--paper); color: var(--ink); font: 18px/1.6 system-ui, sans-serif; }
        |main { max-width: 28rem; margin: 0 auto; padding: 48px 24px; }
        |input, button { font: inherit; padding: 8px 12px; border: 1px solid var(--line); border-radius: 6px; background: var(--paper); color: var(--ink); }
        |p { color: var(--muted); }
        |</style>
        |</head>
        |<body>
        |<main>
        |<h1>Private page</h1>
        |<form id="unlock" hidden><input id="password" type="password" autocomplete="off" placeholder="Password" autofocus> <button>Open</button></form>
        |<p id="message">Opening…</p>
        |</main>
        |<script id="sealed" type="application/json">%SEALED%</script>
        |<script>
        |(async () => {
        |  const sealed = JSON.parse(document.getElementById("sealed").textContent);
        |  const message = document.getElementById("message");
        |  const form = document.getElementById("unlock");
        |  const bytes = s => Uint8Array.from(atob(s.replace(/-/g, "+").replace(/_/g, "/")), c => c.charCodeAt(0));
        |  const fragment = location.hash.slice(1);
        |  if (!fragment) { message.textContent = "This page opens only with its full link."; return; }
        |  let linkKey;
        |  try { linkKey = bytes(fragment); } catch (e) { message.textContent = "This link is incomplete."; return; }
        |  const open = async key => {
        |    const plain = await crypto.subtle.decrypt({ name: "AES-GCM", iv: bytes(sealed.iv) }, key, bytes(sealed.ct));
        |    const html = new TextDecoder().decode(plain);
        |    // Replacing the document works only once this one has finished loading.
        |    if (document.readyState === "loading") await new Promise(done => addEventListener("DOMContentLoaded", done));
        |    document.open(); document.write(html); document.close();
        |  };
        |  if (!sealed.pw) {
        |    try { await open(await crypto.subtle.importKey("raw", linkKey, "AES-GCM", false, ["decrypt"])); }
        |    catch (e) { message.textContent = "This link is incomplete."; }
        |    return;
        |  }
        |  message.textContent = "This page needs its password.";
        |  form.hidden = false;
        |  form.onsubmit = async e => {
        |    e.preventDefault();
        |    message.textContent = "Opening…";
        |    const password = await crypto.subtle.importKey("raw", new TextEncoder().encode(document.getElementById("password").value), "PBKDF2", false, ["deriveKey"]);
        |    const key = await crypto.subtle.deriveKey({ name: "PBKDF2", salt: linkKey, iterations: sealed.it, hash: "SHA-256" }, password, { name: "AES-GCM", length: 256 }, false, ["decrypt"]);
        |    try { await open(key); } catch (e) { message.textContent = "Wrong password, or the link is incomplete."; }
        |  };
        |})();
        |</script>
        |</body>
        |</html>
        |
    """.trimMargin()
}
