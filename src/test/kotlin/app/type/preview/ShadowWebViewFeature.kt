package app.type.preview

import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no WebView provider, so no WebView feature is supported; without this,
 * `isFeatureSupported(ALGORITHMIC_DARKENING)` answers true (SDK 33+) and
 * `WebSettingsCompat.setAlgorithmicDarkeningAllowed` then throws in PreviewWebView.
 * Registered in src/test/resources/robolectric.properties (shadows=, instrumentedPackages=androidx.webkit).
 */
@Implements(value = WebViewFeature::class, isInAndroidSdk = false)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = false
    }
}
