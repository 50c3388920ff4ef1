/*
 * Checks UiStrings.text under AppLanguage. In English, catalogued Chinese source text maps to its
 * English wording, including numbered and " · "-joined text, and uncatalogued text is returned
 * unchanged. Under "fr" even catalogued text stays in its source form.
 */
package com.b9x.controller.i18n

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiStringsTest {
    @Test
    fun inEnglishACataloguedTextReadsItsTranslationAndOtherTextStaysAsIs() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AppLanguage.apply(context, "en")
        assertEquals("Settings", UiStrings.text(context, "设置"))
        // A numbered entry reads back as "Manual 3".
        assertEquals("Manual 3", UiStrings.text(context, "手动3档"))
        assertEquals("Version and updates · Runtime log", UiStrings.text(context, "版本与更新 · 运行日志"))
        // Text missing from the catalogue comes back unchanged instead of empty or null.
        assertEquals("未收录的文字", UiStrings.text(context, "未收录的文字"))
        // The language is switched again on the same context, so the assert after it reflects "fr"
        // alone.
        AppLanguage.apply(context, "fr")
        assertEquals("设置", UiStrings.text(context, "设置"))
    }
}
