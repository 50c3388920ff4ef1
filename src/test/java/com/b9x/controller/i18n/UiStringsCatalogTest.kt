package com.b9x.controller.i18n

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Reads the shipped catalog and string resources the way UiStrings.text does for a language
// other than Chinese (UiStrings itself waits on B9xApplication to join the build).
@RunWith(RobolectricTestRunner::class)
class UiStringsCatalogTest {
    private fun engine(context: Context): UiTextEngine {
        val catalog = JSONObject(context.assets.open("ui_strings_catalog.json").bufferedReader().use { it.readText() })
        val resources = context.resources
        return UiTextEngine(catalog.keys().asSequence().associateWith(catalog::getString)) { key ->
            resources.getIdentifier(key, "string", context.packageName).takeIf { it != 0 }?.let(resources::getString) ?: key
        }
    }

    @Test
    @Config(qualifiers = "en")
    fun inEnglishACataloguedTextReadsItsTranslationAndOtherTextStaysAsIs() {
        val engine = engine(ApplicationProvider.getApplicationContext())
        assertEquals("Settings", engine.text("设置"))
        assertEquals("Manual 3", engine.text("手动3档"))
        assertEquals("Version and updates · Runtime log", engine.text("版本与更新 · 运行日志"))
        assertEquals("未收录的文字", engine.text("未收录的文字"))
    }

    @Test
    @Config(qualifiers = "fr")
    fun aLanguageWithoutTranslationsReadsTheChineseDefaults() {
        assertEquals("设置", engine(ApplicationProvider.getApplicationContext()).text("设置"))
    }
}
