package app.type.markdown

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * Best-effort encoding detection for arbitrary document bytes.
 *
 * Order: explicit BOM → strict UTF-8 → best-scoring strict decode among the
 * preferred charsets and the legacy candidates (GB18030 / Big5 / Shift_JIS /
 * EUC-KR / EUC-JP / windows-1252) → lenient Windows-1252 fallback.
 */
object TextDecoding {
    data class Decoded(val text: String, val charset: String)

    // Frequent characters of real CJK text. Their share among the non-ASCII
    // characters raises the score of a candidate decode in [score].
    private const val COMMON_HANZI_SIMPLIFIED =
        "的一是不了人我在有他这中大来上个们到说为子和你地出道也时年得就那要下以生会自着去之过家学对可她里后小么心多天而能好都然没日于起还发成事只作当想看文无开手十用主行方又如前所本见经头面公同三已老从动两长知民样现分将外但身些与高意进把法此实回二理美点月明"
    private const val COMMON_HANZI_TRADITIONAL =
        "的一是不了人我在有他這中大來上個們到說為子和你地出道也時年得就那要下以生會自著去之過家學對可她裡後小麼心多天而能好都然沒日於起還發成事只作當想看文無開手十用主行方又如前所本見經頭面公同三已老從動兩長知民樣現分將外但身些與高意進把法此實回二理美點月明"
    // Common Japanese kana (particles, endings, frequent syllables).
    private const val COMMON_KANA = "のをにはがでてとしたいるかなもれうくっこすまだよりあらんさけおつせ"
    // Common Hangul syllables.
    private const val COMMON_HANGUL = "이다는의에가하고를을지기서한으로사도리대아니수나그있자게어해들것"

    private val common: Set<Char> = (
        COMMON_HANZI_SIMPLIFIED +
            COMMON_HANZI_TRADITIONAL +
            COMMON_KANA +
            COMMON_HANGUL
        ).toSet()

    // Order encodes preference when scores tie: earlier entries win.
    private val CANDIDATES =
        listOf("GB18030", "Big5", "Shift_JIS", "EUC-KR", "EUC-JP", "windows-1252")

    fun decode(bytes: ByteArray, preferred: List<String> = emptyList()): Decoded {
        // The BOM decode is lenient, so malformed bytes after a BOM are replaced rather than
        // rejected; the offset keeps the BOM out of the text.
        bom(bytes)?.let { (csName, offset) ->
            val text = String(bytes, offset, bytes.size - offset, Charset.forName(csName))
            return Decoded(normalize(text), csName)
        }
        // Any input that is valid UTF-8 is returned here without scoring, including empty input.
        strict(bytes, "UTF-8")?.let { return Decoded(normalize(it), "UTF-8") }

        // Preferred names come first so they get the smallest penalty; distinct drops repeats, and
        // the filter drops unknown or illegal names, since isSupported throws on illegal ones.
        val order = (preferred + CANDIDATES)
            .distinct()
            .filter { runCatching { Charset.isSupported(it) }.getOrDefault(false) }
        var best: Decoded? = null
        var bestScore = Double.NEGATIVE_INFINITY
        order.forEachIndexed { idx, csName ->
            val text = strict(bytes, csName) ?: return@forEachIndexed
            // Subtracting 0.001 per position lets earlier names win near-ties, so preferred
            // charsets beat the defaults: equal raw scores of 1.0 at index 0 and 2 become 1.0 and
            // 0.998.
            val s = score(text) - idx * 0.001
            if (s > bestScore) {
                bestScore = s
                best = Decoded(text, csName)
            }
        }
        // Reached only when every strict decode failed; this decode replaces unmappable bytes
        // instead of failing.
        val chosen = best ?: Decoded(
            String(bytes, Charset.forName("windows-1252")),
            "windows-1252",
        )
        // Normalization runs after choosing, so scoring saw the raw text, carriage returns
        // included.
        return chosen.copy(text = normalize(chosen.text))
    }

    /** True when content looks like text (a BOM, or no NUL bytes in the first 8 KiB). */
    fun looksLikeText(bytes: ByteArray): Boolean {
        if (bom(bytes) != null) return true
        val sample = bytes.copyOf(minOf(bytes.size, 8192))
        return sample.none { it == 0.toByte() }
    }

    private fun bom(b: ByteArray): Pair<String, Int>? = when {
        b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte() ->
            "UTF-8" to 3
        b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte() -> "UTF-16LE" to 2
        b.size >= 2 && b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte() -> "UTF-16BE" to 2
        else -> null
    }

    private fun strict(bytes: ByteArray, csName: String): String? = try {
        Charset.forName(csName).newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (_: CharacterCodingException) {
        null
    } catch (_: Exception) {
        // Also covers charsets whose decoder cannot be created.
        null
    }

    /**
     * Scores a candidate decode: the fraction of plausible characters (ASCII,
     * Latin-1 and Latin Extended-A, General Punctuation, CJK symbols and kana,
     * CJK unified ideographs, Hangul syllables, full-width forms), plus the
     * fraction of non-ASCII characters that are common CJK characters.
     * Text containing kana, CJK ideographs or Hangul while almost none of its
     * non-ASCII characters are common ones is penalized as a likely
     * wrong-charset decode.
     */
    internal fun score(s: String): Double {
        if (s.isEmpty()) return 0.0
        var plausibleCount = 0
        var nonAscii = 0
        var commonCount = 0
        for (ch in s) {
            if (ch.code >= 0x80) nonAscii++
            if (ch in common) commonCount++
            if (plausible(ch)) plausibleCount++
        }
        val base = plausibleCount.toDouble() / s.length
        val bonus = if (nonAscii == 0) 0.0 else commonCount.toDouble() / nonAscii
        val cjkCount = s.count { it.code in 0x3040..0x9FFF || it.code in 0xAC00..0xD7A3 }
        // Four common characters among 100 non-ASCII gives a bonus of 0.04, below 0.05, so 0.5 is
        // taken off.
        val miscodePenalty = if (cjkCount > 0 && bonus < 0.05) 0.5 else 0.0
        return base + bonus - miscodePenalty
    }

    private fun plausible(ch: Char): Boolean {
        val c = ch.code
        return ch == '\n' || ch == '\r' || ch == '\t' ||
            c in 0x20..0x7E ||
            c in 0xA0..0x17F ||
            c in 0x2000..0x206F ||
            c in 0x3000..0x30FF ||
            c in 0x4E00..0x9FFF ||
            c in 0xAC00..0xD7A3 ||
            c in 0xFF00..0xFFEF
    }

    private fun normalize(s: String): String =
        s.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
}
