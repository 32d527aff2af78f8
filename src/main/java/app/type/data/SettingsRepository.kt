/*
 * Stores the editor and preview preferences in one Preferences DataStore and turns each stored
 * snapshot back into an AppSettings value. Reads go through the settings flow, and any key that is
 * not stored takes its value from a default-constructed AppSettings. Each setter is a suspending
 * edit that writes one key. Enums are stored by constant name and toolbar layouts as comma-joined
 * id strings, so the setters and the read path must use the same encodings and the shared Keys.
 * toolbarRows is kept in 1..2 both when it is written and when it is read.
 */
package app.type.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The one DataStore behind [SettingsRepository], a file named "settings". */
private val Context.dataStore by preferencesDataStore(name = "settings")

/**
 * App preferences, backed by Jetpack DataStore.
 *
 * Exposes the current [AppSettings] as a [Flow] and offers one suspending setter per field.
 * All defaults live in [AppSettings]; reading an unset key falls back to those defaults.
 */
class SettingsRepository(context: Context) {

    // The repository keeps only the application context, so passing in an Activity does not tie
    // the store to that Activity's lifetime.
    private val store = context.applicationContext.dataStore

    /** Live stream of the user's settings. Emits defaults until anything is saved. */
    val settings: Flow<AppSettings> = store.data.map { prefs ->
        val d = AppSettings()
        // Traced values: a stored toolbarRows of 5 reads as 2, and 0 reads as 1. A stored theme
        // name that matches no constant reads as the default. A missing toolbar key gives null
        // rather than an empty list.
        AppSettings(
            theme = prefs[Keys.theme].toEnum(d.theme),
            font = prefs[Keys.font].toEnum(d.font),
            previewFont = prefs[Keys.previewFont].toEnum(d.previewFont),
            fontSize = prefs[Keys.fontSize] ?: d.fontSize,
            lineSpacing = prefs[Keys.lineSpacing] ?: d.lineSpacing,
            launchMode = prefs[Keys.launchMode].toEnum(d.launchMode),
            showToolbar = prefs[Keys.showToolbar] ?: d.showToolbar,
            toolbarRows = (prefs[Keys.toolbarRows] ?: d.toolbarRows).coerceIn(1, 2),
            spellCheck = prefs[Keys.spellCheck] ?: d.spellCheck,
            listContinuation = prefs[Keys.listContinuation] ?: d.listContinuation,
            scrollHelper = prefs[Keys.scrollHelper].toEnum(d.scrollHelper),
            previewNetwork = prefs[Keys.previewNetwork] ?: d.previewNetwork,
            previewLineBreaks = prefs[Keys.previewLineBreaks] ?: d.previewLineBreaks,
            bottomToolbar = prefs[Keys.bottomToolbar]?.toIdList(),
            popupToolbar = prefs[Keys.popupToolbar]?.toIdList(),
        )
    }

    // Enum setters store the constant's name, so renaming a constant means its saved value reads
    // back as the default.
    suspend fun setTheme(v: ThemeMode) = store.edit { it[Keys.theme] = v.name }
    suspend fun setFont(v: EditorFont) = store.edit { it[Keys.font] = v.name }
    suspend fun setPreviewFont(v: EditorFont) = store.edit { it[Keys.previewFont] = v.name }
    suspend fun setFontSize(v: Float) = store.edit { it[Keys.fontSize] = v }
    suspend fun setLineSpacing(v: Float) = store.edit { it[Keys.lineSpacing] = v }
    suspend fun setLaunchMode(v: LaunchMode) = store.edit { it[Keys.launchMode] = v.name }
    suspend fun setShowToolbar(v: Boolean) = store.edit { it[Keys.showToolbar] = v }
    // Clamping before the write keeps the stored value in 1..2, so 3 is saved as 2.
    suspend fun setToolbarRows(v: Int) = store.edit { it[Keys.toolbarRows] = v.coerceIn(1, 2) }
    suspend fun setSpellCheck(v: Boolean) = store.edit { it[Keys.spellCheck] = v }
    suspend fun setListContinuation(v: Boolean) = store.edit { it[Keys.listContinuation] = v }
    suspend fun setScrollHelper(v: ScrollHelperMode) = store.edit { it[Keys.scrollHelper] = v.name }
    suspend fun setPreviewNetwork(v: Boolean) = store.edit { it[Keys.previewNetwork] = v }
    suspend fun setPreviewLineBreaks(v: Boolean) = store.edit { it[Keys.previewLineBreaks] = v }

    /** Saves the custom bottom bar, or removes the stored value for null. */
    suspend fun setBottomToolbar(ids: List<String>?) = store.edit {
        // Null removes the key, so the read path yields null. An empty list is stored as "" and
        // reads back as emptyList(). An id that contains a comma comes back as two ids.
        if (ids == null) it.remove(Keys.bottomToolbar) else it[Keys.bottomToolbar] = ids.joinToString(",")
    }

    /** Saves the custom popup bar, or removes the stored value for null. */
    suspend fun setPopupToolbar(ids: List<String>?) = store.edit {
        // Same encoding as the bottom bar: null removes the key and any other list is joined with
        // commas.
        if (ids == null) it.remove(Keys.popupToolbar) else it[Keys.popupToolbar] = ids.joinToString(",")
    }

    /** Reads an enum by name, falling back to [default] for missing or unknown values. */
    private inline fun <reified E : Enum<E>> String?.toEnum(default: E): E =
        this?.let { runCatching { enumValueOf<E>(it) }.getOrNull() } ?: default

    // The isEmpty check matters because "".split(',') gives one blank id, not an empty list; "a,b"
    // gives [a, b].
    private fun String.toIdList(): List<String> = if (isEmpty()) emptyList() else split(',')

    // These strings are the names stored on disk, so changing one loses the saved value, which
    // then reads as the default. Each key's type must match the value its setter writes.
    private object Keys {
        val theme = stringPreferencesKey("theme")
        val font = stringPreferencesKey("font")
        val previewFont = stringPreferencesKey("preview_font")
        val fontSize = floatPreferencesKey("font_size")
        val lineSpacing = floatPreferencesKey("line_spacing")
        val launchMode = stringPreferencesKey("launch_mode")
        val showToolbar = booleanPreferencesKey("show_toolbar")
        val toolbarRows = intPreferencesKey("toolbar_rows")
        val spellCheck = booleanPreferencesKey("spell_check")
        val listContinuation = booleanPreferencesKey("list_continuation")
        val scrollHelper = stringPreferencesKey("scroll_helper")
        val previewNetwork = booleanPreferencesKey("preview_network")
        val previewLineBreaks = booleanPreferencesKey("preview_line_breaks")
        val bottomToolbar = stringPreferencesKey("bottom_toolbar")
        val popupToolbar = stringPreferencesKey("popup_toolbar")
    }
}
