package app.type

import android.content.Context
import app.type.data.NotesRepository

/**
 * A small guided "Introduction", seeded once on first launch: a top-level
 * welcome note, a `Callout.jsx` component filed under the Components folder, and
 * an `Introduction` folder containing a markdown overview plus two component
 * notes. Every file is read from bundled assets so its text passes through
 * verbatim. Seeding is idempotent: a note is only inserted while its stable
 * `intro-*` uid is missing, so it is never duplicated.
 */
object Introduction {

    private const val PREF_REVISED = "intro_revised_v2"

    // Modification stamp the introduction notes were originally seeded with.
    private const val SEEDED_AT = 1_796_083_200_000L

    // Stamp for the revised seed content; fresh installs are seeded with it directly.
    private const val REVISED_AT = SEEDED_AT + 1000L

    private const val PREF = "intro_seeded_v1"

    private const val FOLDER_UID = "intro-folder"
    private const val FOLDER_NAME = "Introduction"

    private class Item(
        val uid: String,
        val asset: String,
        val fileName: String? = null,
        /** Filed under the Components folder (vs. the intro folder, or top level). */
        val inComponents: Boolean = false,
    )

    // Files copied into the Introduction folder.
    private val folderFiles = listOf(
        Item("intro-index", "index.mdx", "index.mdx"),
        Item("intro-counter", "Counter.jsx", "Counter.jsx"),
        Item("intro-features", "Features.jsx", "Features.jsx"),
    )

    // Companion component, filed under the Components folder.
    private val callout = Item("intro-callout", "Callout.jsx", "Callout.jsx", inComponents = true)

    // Top-level welcome note (not in a folder).
    private val welcome = Item("intro-welcome", "welcome.mdx")

    suspend fun seedOnce(context: Context, repo: NotesRepository) {
        val prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
        if (!prefs.getBoolean(PREF, false)) {
            // First install: seed the full group with the revised content.
            seed(context, repo, REVISED_AT)
            // Setting both flags means a fresh install, already seeded with revised text, never
            // reaches the one-time revision pass below.
            prefs.edit().putBoolean(PREF, true).putBoolean(PREF_REVISED, true).apply()
            return
        }
        // Existing install: refresh, once, any introduction note the user hasn't edited.
        if (!prefs.getBoolean(PREF_REVISED, false)) {
            reviseUnedited(context, repo)
            // The flag is written only after every note is handed over, so if reading an asset or
            // refreshing a note throws, the revision runs again on the next launch.
            prefs.edit().putBoolean(PREF_REVISED, true).apply()
        }
    }

    /**
     * Hands each introduction note's current bundled text to
     * [NotesRepository.refreshSeed], together with the original and the revised
     * seed stamps, so notes that still hold the seeded text are updated.
     */
    private suspend fun reviseUnedited(context: Context, repo: NotesRepository) {
        // Covers the same five uids that seed() can insert.
        for (item in folderFiles + callout + welcome) {
            val text = readAsset(context, item.asset)
            // REVISED_AT is SEEDED_AT + 1000, one second later, so the two stamps always differ.
            repo.refreshSeed(item.uid, text, SEEDED_AT, REVISED_AT)
        }
    }

    /**
     * Assets sit under "intro/" and are decoded as UTF-8; use() closes the stream even when
     * reading fails.
     */
    private fun readAsset(context: Context, name: String): String =
        context.assets.open("intro/$name").bufferedReader(Charsets.UTF_8).use { it.readText() }

    /** Re-adds any part of the Introduction that's missing, stamped with the current time. */
    suspend fun restore(context: Context, repo: NotesRepository) = seed(context, repo, System.currentTimeMillis())

    /**
     * Inserts whichever introduction notes are missing, stamped with [at]; an
     * existing note is never duplicated.
     */
    private suspend fun seed(context: Context, repo: NotesRepository, at: Long) {
        // A null folder and file name leave the welcome note at the top level.
        if (!repo.hasUid(welcome.uid)) {
            repo.insertSeed(welcome.uid, readAsset(context, welcome.asset), null, null, at)
        }
        // The Components folder is ensured before the callout insert that files into it, even when
        // the callout already exists.
        val shared = repo.ensureComponentsFolder()
        if (!repo.hasUid(callout.uid)) {
            repo.insertSeed(callout.uid, readAsset(context, callout.asset), shared, callout.fileName, at)
        }
        val folder = repo.seedFolder(FOLDER_UID, FOLDER_NAME, at)
        for (item in folderFiles) {
            if (!repo.hasUid(item.uid)) {
                repo.insertSeed(item.uid, readAsset(context, item.asset), folder, item.fileName, at)
            }
        }
    }
}
