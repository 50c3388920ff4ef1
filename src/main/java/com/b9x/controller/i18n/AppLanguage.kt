/*
 * Keeps the app language the user picked and a cached snapshot of the language actually in effect.
 * The language is stored through LocaleManager on Android 13 and newer, and in shared preferences
 * on older versions. refresh and effective fill the snapshot lazily. apply updates the snapshot
 * first and then pushes the change to the platform or recreates the Activity.
 */
package com.b9x.controller.i18n

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import com.b9x.controller.B9xApplication
import java.util.Locale

/** App language selection, with a cached snapshot of the effective language. */
object AppLanguage {
    private const val PREF = "binghuan_language"
    private const val KEY = "language"
    /**
     * Keys are the only accepted selections; "system" means follow the device language.
     */
    val languages = linkedMapOf("system" to "跟随系统", "zh" to "简体中文", "en" to "English", "es" to "Español", "pt" to "Português", "fr" to "Français", "de" to "Deutsch", "ru" to "Русский", "ja" to "日本語", "ko" to "한국어")
    private data class Snapshot(val selected: String, val effective: String)
    /**
     * Null until the first refresh or apply; reads of the field are volatile, but refresh does not
     * update it atomically.
     */
    @Volatile private var snapshot: Snapshot? = null
    /**
     * Keeps only the primary subtag, lowercased; anything not listed maps to "en", e.g. "pt-BR"
     * gives "pt" and "it-IT" gives "en".
     */
    fun normalize(tag: String?): String =
        tag?.substringBefore('-')?.lowercase()?.takeIf { it in languages } ?: "en"
    fun selection(context: Context): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // An empty application locale list means no override, so it reports "system".
        context.getSystemService(LocaleManager::class.java).applicationLocales.let { if (it.isEmpty) "system" else normalize(it[0]?.language) }
    } else {
        // A stored value that is not a known key also falls back to "system".
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "system")?.takeIf(languages::containsKey) ?: "system"
    }
    private fun systemLanguage(context: Context): String = normalize(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.getSystemService(LocaleManager::class.java).systemLocales[0]?.language
        else Resources.getSystem().configuration.locales[0]?.language
    )
    /**
     * Returns true when the effective language differs from the cached one, including on the first
     * call, when no snapshot exists yet.
     */
    fun refresh(context: Context): Boolean {
        val selected = selection(context)
        val next = Snapshot(selected, if (selected == "system") systemLanguage(context) else selected)
        val changed = snapshot?.effective != next.effective
        snapshot = next
        return changed
    }
    fun effective(context: Context): String {
        // Builds the snapshot on first use, so callers never need to call refresh first.
        val current = snapshot ?: run { refresh(context); snapshot!! }
        return current.effective
    }
    fun localized(context: Context, language: String = effective(context)): Context =
        context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocales(LocaleList(Locale.forLanguageTag(language))) })
    /** Below Android 13 the context is wrapped in the effective app language. */
    fun wrapLegacy(base: Context): Context =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) localized(base) else base
    fun apply(context: Context, requested: String) {
        // An unknown tag throws IllegalArgumentException before anything is stored.
        require(requested in languages)
        if (selection(context) == requested) return
        // The snapshot is set before the platform call, so effective already returns the new
        // language to any code triggered by the switch.
        snapshot = Snapshot(requested, if (requested == "system") systemLanguage(context) else requested)
        // The preference is written on every version, although selection reads it only below
        // Android 13.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, requested).apply()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.getSystemService(LocaleManager::class.java).applicationLocales =
            if (requested == "system") LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(requested)
        else {
            var current: Context? = context
            // Unwraps ContextWrapper layers until it reaches an Activity; if none is found,
            // nothing is recreated.
            while (current is ContextWrapper && current !is Activity) current = current.baseContext
            (current as? Activity)?.recreate()
        }
        (context.applicationContext as? B9xApplication)?.refreshPresentationLanguage()
    }
}
