/*
 * Renders a document preview from JSON inside a bundled page on a virtual asset host, and serves
 * as an editor scroll target. show() drops input whose serialized JSON matches the last accepted
 * value and holds only the newest input until the entry page finishes loading; after that it
 * renders directly. The page reports heading offsets through the TypeHost bridge, and these are
 * scaled to pixels and published on the UI thread. Exports call TypePreview functions through
 * evaluateJavascript. Requests off the asset host are blocked unless they are https image GETs or,
 * with allowNetwork, https esm.sh modules.
 */
package app.type.preview

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewFeature

import app.type.editor.ScrollHeading
import app.type.editor.ScrollTarget
import app.type.ui.FontSpec

import java.io.ByteArrayInputStream

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class PreviewWebView(
    context: Context,
    private val allowNetwork: Boolean,
    background: Int,
) : WebView(context), ScrollTarget {

    override var onScrollStateChanged: (() -> Unit)? = null

    /**
     * Set only by the entry page finishing; rendering before that would reach a page that has no
     * TypePreview yet.
     */
    private var ready = false
    /**
     * Holds only the latest input that arrived before ready, so earlier queued inputs are dropped.
     */
    private var pending: String? = null
    /**
     * Records the last accepted JSON even when it is only queued, so a repeat before load is still
     * skipped.
     */
    private var shown: String? = null
    private var headingList: List<ScrollHeading> = emptyList()

    // Serves the preview fonts from raw resources and everything else under /assets/ from the APK's assets.
    private val assets: WebViewAssetLoader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/preview/fonts/") { path ->
            FontSpec.previewFiles[path]?.let { resId ->
                runCatching {
                    // Opens a fresh stream per request; an unknown path or an unopenable resource
                    // makes the handler return null.
                    WebResourceResponse("font/ttf", null, context.resources.openRawResource(resId))
                }.getOrNull()
            }
        }
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .build()

    /**
     * The client and the bridge are installed before loadUrl so the first load already goes
     * through the interceptor and the page can reach TypeHost.
     */
    init {
        setBackgroundColor(background)
        settings.javaScriptEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.domStorageEnabled = false
        settings.setSupportMultipleWindows(false)
        settings.mediaPlaybackRequiresUserGesture = true
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false)
        }
        webViewClient = Client()
        addJavascriptInterface(Host(), "TypeHost")
        loadUrl(ENTRY)
    }

    // ── scroll target ──

    override val scrollPosition: Int get() = scrollY
    override val viewportHeight: Int get() = height
    /**
     * For example, a scroll range of 3000 and a height of 800 give 2200; content shorter than the
     * view gives 0.
     */
    override fun maxScroll(): Int = (computeVerticalScrollRange() - height).coerceAtLeast(0)
    override fun headings(): List<ScrollHeading> = headingList

    override fun scrollToY(y: Int) {
        scrollTo(scrollX, y.coerceIn(0, maxScroll()))
    }

    override fun stopFling() {
        // A zero-velocity fling is used to halt any fling in progress.
        @Suppress("DEPRECATION")
        flingScroll(0, 0)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Listeners re-read scrollPosition and maxScroll whenever either the offset or the size
        // changes.
        onScrollStateChanged?.invoke()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        onScrollStateChanged?.invoke()
    }

    // ── driving ──

    fun show(input: JSONObject) {
        val json = input.toString()
        if (json == shown) return
        shown = json
        if (ready) render(json) else pending = json
    }

    fun exportHtml(onResult: (String?) -> Unit) {
        evaluateJavascript("TypePreview.html()") { raw ->
            onResult(runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull())
        }
    }

    // Interactive export is fetched in chunks and driven by polling a status flag, since
    // evaluateJavascript can't await an async result.
    //
    // Poll for up to [TIMEOUT_STEPS] × POLL_MS then give up rather than spin forever. Currently ~15 s.
    suspend fun exportInteractive(): Result<String> {
        if (eval("TypePreview.startExport()") != true) {
            return Result.failure(IllegalStateException("Preview isn't ready"))
        }
        var status = -1
        // Stops at the first final status, so a later -1 can't overwrite it.
        for (step in 0 until TIMEOUT_STEPS) {
            // -1 means still running, -2 means error and any value ≥ 0 is the total length; JSON
            // null decodes to JSONObject.NULL, which fails the Number cast and counts as -1.
            status = (eval("TypePreview.exportStatus()") as? Number)?.toInt() ?: -1
            if (status != -1) break
            delay(POLL_MS)
        }
        return when {
            status == -2 -> Result.failure(IllegalStateException(
                eval("TypePreview.exportErrorMessage()") as? String ?: "Export failed"))
            // Reached when every one of the TIMEOUT_STEPS polls stayed negative.
            status < 0 -> Result.failure(IllegalStateException("Export took too long"))
            else -> {
                val chunkSize = ((eval("TypePreview.CHUNK") as? Number)?.toInt())
                    ?: return Result.failure(IllegalStateException("Export failed"))
                val out = StringBuilder(status)
                // Fetches chunks by index until the collected length reaches status; with status
                // 25000 and 10000-char chunks, indices 0–2 are fetched and the check at index 3
                // succeeds, and status 0 succeeds at once.
                for (i in 0 until Int.MAX_VALUE) {
                    if (out.length >= status) return Result.success(out.toString())
                    // A non-string chunk exits the loop into the failure below.
                    out.append(eval("TypePreview.exportChunk($i)") as? String ?: break)
                }
                Result.failure(IllegalStateException("Export failed"))
            }
        }
    }

    // Runs `js` and resumes with its JSON-decoded result, or null if it can't be decoded.
    private suspend fun eval(js: String): Any? =
        suspendCancellableCoroutine { cont ->
            evaluateJavascript(js) { raw ->
                cont.resume(runCatching { JSONTokener(raw).nextValue() }.getOrNull()) {}
            }
        }

    private fun render(json: String) {
        // The JSON text is inserted directly as the call argument, because a serialized JSONObject
        // is also a valid JavaScript object literal.
        evaluateJavascript("TypePreview.render($json)", null)
    }

    // ── wiring ──

    private inner class Client : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            // Only the entry page marks the view ready and flushes the queued input.
            if (url != ENTRY) return
            ready = true
            pending?.let(::render)
            pending = null
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url
            if (url.host == HOST) return assets.shouldInterceptRequest(url)
            // Only https image GETs and, when network is allowed, modules from esm.sh go through.
            // Everything else is blocked.
            val image = url.scheme == "https" && request.method == "GET" &&
                request.requestHeaders["Accept"]?.startsWith("image/") == true
            val esmModule = allowNetwork && url.host == "esm.sh"
            // Blocked requests get a 403 response.
            return if (url.scheme == "https" && (image || esmModule)) null else blockedResponse()
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            // Only the entry URL loads in place; every other navigation is consumed, and http,
            // https or mailto links open externally, with NEW_TASK so a non-Activity context works
            // and launch failures swallowed.
            if (url.toString() == ENTRY) return false
            if (url.scheme in OPENABLE) {
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            return true
        }
    }

    inner class Host {

        @JavascriptInterface
        fun layout(json: String?) {
            // Oversized or missing payloads are ignored, and at most 2000 entries with titles of
            // at most 200 chars are kept.
            if (json == null || json.length > 500_000) return
            val density = resources.displayMetrics.density
            val parsed = runCatching {
                JSONArray(json).let { arr ->
                    (0 until arr.length().coerceAtMost(2_000)).map {
                        val item = arr.getJSONArray(it)
                        // y arrives in CSS pixels and is scaled by density, so 120.5 at 2.75 gives
                        // 331; a missing y becomes 0.
                        ScrollHeading(item.optString(0).take(200), (item.optDouble(1, 0.0) * density).toInt())
                    }.sortedBy { it.y }
                }
            }.getOrNull() ?: return
            // Bridge calls run off the UI thread, so the list swap and the notification are posted
            // to it.
            post {
                headingList = parsed
                onScrollStateChanged?.invoke()
            }
        }
    }

    private companion object {
        const val HOST = "appassets.androidplatform.net"
        const val ENTRY = "https://$HOST/assets/preview/index.html"
        val OPENABLE = setOf("https", "http", "mailto")

        // ~15 s total (150 × 100 ms) before giving up.
        const val POLL_MS = 100L
        const val TIMEOUT_STEPS = 150

        /**
         * Blocked requests get a 403 with an empty body.
         */
        fun blockedResponse() =
            WebResourceResponse("text/plain", "utf-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0)))
    }
}
