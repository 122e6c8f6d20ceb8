/*
 * Inflates every layout declared in R.layout under all four combinations of Ukrainian or English
 * and the light or dark app theme. Each time it also checks that the theme attributes vsText and
 * vsBtnPrimary resolve. It formats two strings with sample arguments, so a bad placeholder in
 * either language throws. Ukrainian and English must give different summary texts, while the
 * themes must not change them.
 */
package com.garderex.viccomscan.ui

import android.content.res.Configuration
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.garderex.viccomscan.R
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyLayoutInflatesOnBothThemesAndLanguages() {
        val app = RuntimeEnvironment.getApplication()
        val summaries = HashSet<String>()
        for (lang in listOf("uk", "en")) for (theme in listOf(R.style.AppTheme, R.style.AppTheme_Dark)) {
            val cfg = Configuration(app.resources.configuration).apply { setLocale(Locale(lang)) }
            val ctx = ContextThemeWrapper(app.createConfigurationContext(cfg), theme)
            // R.layout's fields are read by reflection, one per layout. Each field's int value is
            // the layout id, and the field name becomes the failure message.
            for (f in R.layout::class.java.fields) {
                assertNotNull(f.name, LayoutInflater.from(ctx).inflate(f.getInt(null), FrameLayout(ctx), false))
            }
            assertNotEquals(0, Ui.color(ctx, R.attr.vsText))
            assertNotNull(Ui.drawable(ctx, R.attr.vsBtnPrimary))
            summaries.add(ctx.getString(R.string.audit_summary_fmt, 40, 13, 27, 3, 10))
            // The result is not kept: the call only has to format without throwing.
            ctx.getString(R.string.scan_hit, "Box", "2", "5", "pcs")
        }
        // Four contexts but two languages: a size of 2 means each language has its own summary
        // text and the theme has no effect on it.
        assertEquals(2, summaries.size)
    }
}
