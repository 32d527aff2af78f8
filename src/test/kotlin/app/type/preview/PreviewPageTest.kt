package app.type.preview

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The preview page (src/main/assets/preview/) in Debian's headless Chromium, with
 * web/test/preview-test.mjs playing the app's part (TypeHost, the asset loader, the export poll).
 * Needs `node`, `chromium` and the built bundles (web/build.mjs); not skipped when they're missing.
 */
class PreviewPageTest {
    @Test fun thePageRendersRunsAndExportsANote() {
        val process = ProcessBuilder("node", File("web/test/preview-test.mjs").absolutePath)
            .redirectErrorStream(true)
            .start()
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor(3, TimeUnit.MINUTES)
        println(output)
        assertEquals(output, 0, process.exitValue())
    }
}
