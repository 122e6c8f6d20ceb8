/*
 * Checks DiagnosticsActivity's report after sign-in, one downloaded audit and a crash on a
 * background thread. The report shows the server, user id 7, local counts and the CRASH line that
 * Diag's handler writes. Menu item 1 shares the exact report text, and item 2 clears the log.
 */
package com.garderex.viccomscan.ui

import android.content.Intent
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.garderex.viccomscan.ErpTest
import com.garderex.viccomscan.app
import com.garderex.viccomscan.signedIn
import com.garderex.viccomscan.start
import com.garderex.viccomscan.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest : ErpTest() {
    @Test
    fun reportShowsStateAndCrashThenSharesAndClears() {
        signedIn(erp)
        app.loader.load(app.store(), 101)
        // The uncaught exception reaches Diag's crash handler, which logs it with its stack trace.
        // join makes sure the line is written before the screen reads the log.
        Thread { throw IllegalStateException("збій для журналу") }.apply { start(); join() }
        val screen = start(DiagnosticsActivity::class.java)
        val report = (screen.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as TextView
        waitFor("the report") { report.text.contains("збій для журналу") }
        assertTrue(report.text.contains("Сервер: https://localhost:${erp.port}"))
        assertTrue(report.text.contains("Користувач: id 7"))
        assertTrue(report.text.contains("Локально: ревізій 1, позицій 6"))
        assertTrue(report.text.contains("CRASH"))

        shadowOf(screen).clickMenuItem(1)
        // Sharing starts a chooser whose wrapped intent carries the report as EXTRA_TEXT.
        val share = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(report.text.toString(), share.getStringExtra(Intent.EXTRA_TEXT))

        shadowOf(screen).clickMenuItem(2)
        waitFor("the cleared log") { report.text.endsWith("(порожньо)") }
    }
}
