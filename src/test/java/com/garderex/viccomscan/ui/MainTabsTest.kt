/*
 * Tests the three tabs of MainActivity, found by their fragment tags "home", "audits" and
 * "settings", against the test ERP. Home must show the pending count, a sync result and the
 * recently used audit. Audits must filter, search, mark downloaded rows and fall back to
 * downloaded audits when the server is gone. Settings must switch language and theme. Other tests
 * cover update offers served by UpdateHost, through to the installer intent, and logout with
 * unsent ops, including a token revoked on the server.
 */
package com.garderex.viccomscan.ui

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.garderex.viccomscan.R
import com.garderex.viccomscan.ErpTest
import com.garderex.viccomscan.app
import com.garderex.viccomscan.data.Prefs
import com.garderex.viccomscan.dialogShown
import com.garderex.viccomscan.findText
import com.garderex.viccomscan.idleFor
import com.garderex.viccomscan.lastDialog
import com.garderex.viccomscan.signedIn
import com.garderex.viccomscan.start
import com.garderex.viccomscan.stubs.UpdateHost
import com.garderex.viccomscan.text
import com.garderex.viccomscan.waitFor
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainTabsTest : ErpTest() {
    /**
     * A fragment looked up by a tag that is absent, or one with no view yet, fails here with a
     * null pointer exception. Callers therefore idle the main looper after selectTab before
     * calling this.
     */
    private fun tab(main: MainActivity, tag: String): View = main.fragmentManager.findFragmentByTag(tag).view!!

    @Test
    fun homeShowsSyncStateCountsAndRecentAudit() {
        signedIn(erp)
        app.loader.load(app.store(), 101)
        app.session.recentAudit = 101
        // One scan before the screen opens leaves exactly one op pending. That is why the status
        // reads home_status_pending with 1 and num_pending shows "1".
        app.counting().scan(101, "4820000000011")
        val main = start(MainActivity::class.java)
        val home = tab(main, "home")
        waitFor("the server's active count") { findText(home, "2") != null && home.findViewById<View>(R.id.resume).isShown }
        assertEquals(main.getString(R.string.home_status_pending, 1), home.findViewById<TextView>(R.id.status_title).text)
        assertEquals("1", home.findViewById<TextView>(R.id.num_pending).text)
        assertEquals("ІНВ-0101", home.findViewById<TextView>(R.id.recent_title).text)
        assertEquals(main.getString(R.string.audit_summary_fmt, 6, 1, 5, 1, 0),
            home.findViewById<TextView>(R.id.recent_progress).text)

        home.findViewById<View>(R.id.sync_now).performClick()
        val detail = home.findViewById<TextView>(R.id.status_detail)
        // The sync counts as finished only when nothing is pending and the detail line no longer
        // ends with home_never_synced.
        waitFor("the sync") { home.findViewById<TextView>(R.id.num_pending).text == "0" && !detail.text.endsWith(main.getString(R.string.home_never_synced)) }
        assertEquals(main.getString(R.string.home_all_synced), home.findViewById<TextView>(R.id.status_title).text)
        home.findViewById<View>(R.id.resume).performClick()
        // The resume button must start AuditActivity for the recent audit, 101.
        assertEquals(101L, shadowOf(main).nextStartedActivity.getLongExtra("audit_id", 0))
    }

    @Test
    fun auditsTabFiltersSearchesMarksDownloadedAndFallsBackOffline() {
        signedIn(erp)
        app.loader.load(app.store(), 101)
        val main = start(MainActivity::class.java)
        main.selectTab(1)
        // Idling the main looper lets the tab's fragment be attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val audits = tab(main, "audits")
        val list = audits.findViewById<ListView>(R.id.list)
        // Two active audits are expected, and the chip is expected only on the second row.
        waitFor("the active audits and their marks") { list.adapter.count == 2 && list.adapter.getView(1, null, list).findViewById<View>(R.id.chip).visibility == View.VISIBLE }
        assertEquals(View.GONE, list.adapter.getView(0, null, list).findViewById<View>(R.id.chip).visibility)

        audits.findViewById<View>(R.id.seg_all).performClick()
        waitFor("all audits") { list.adapter.count == 6 }
        audits.findViewById<EditText>(R.id.search).setText("0103")
        // Time is advanced 500 ms after typing before the filtered list is awaited.
        idleFor(500)
        waitFor("the search") { list.adapter.count == 1 }
        assertEquals("ІНВ-0103", (list.adapter.getItem(0) as com.garderex.viccomscan.data.Audit).number)

        // With the server stopped, the cleared search can only show the one downloaded audit. The
        // offline_list toast must say so.
        erp.stop()
        audits.findViewById<EditText>(R.id.search).setText("")
        idleFor(500)
        waitFor("the downloaded audits") { list.adapter.count == 1 && audits.findViewById<View>(R.id.loading).visibility == View.GONE }
        assertEquals(main.getString(R.string.offline_list), ShadowToast.getTextOfLatestToast())
        // Tapping row 0 with id 101 must start the audit screen for 101.
        list.performItemClick(null, 0, 101)
        assertEquals(101L, shadowOf(main).nextStartedActivity.getLongExtra("audit_id", 0))
    }

    @Test
    fun settingsThemeLanguageAndAccount() {
        signedIn(erp)
        val main = start(MainActivity::class.java)
        main.selectTab(2)
        shadowOf(Looper.getMainLooper()).idle()
        val settings = tab(main, "settings")
        // The settings tab shows the app's version as "0.6.4 (604)" and the signed-in user's name.
        assertNotNull(findText(settings, "0.6.4 (604)"))
        assertNotNull(findText(settings, "Олена Коваль"))

        (findText(settings, main.getString(R.string.set_language))!!.parent as View).performClick()
        waitFor("the language list") { dialogShown() }
        assertEquals(listOf("Українська", "English"), shadowOf(lastDialog()).items.map { it.toString() })
        shadowOf(lastDialog()).clickOnItem(1)
        // Item 1 of the language list is English. Choosing it is stored as "en", and a new
        // MainActivity then shows English text such as the title "Settings".
        assertEquals("en", Prefs.language(app))

        val again = start(MainActivity::class.java)
        again.selectTab(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Settings", again.title)
        (findText(tab(again, "settings"), "Theme")!!.parent as View).performClick()
        shadowOf(lastDialog()).clickOnItem(1)
        // Item 1 of the theme list is stored as "dark".
        assertEquals("dark", Prefs.theme(app))
    }

    @Test
    fun updateIsOfferedDownloadedCheckedAndHandedToInstaller() {
        val host = UpdateHost(605, "0.6.5", notes = "Виправлення").apply { start() }
        try {
            signedIn(erp)
            val main = start(MainActivity::class.java)
            waitFor("the offer") { dialogShown() }
            // The offer shows update_available for "0.6.5", then a blank line, then the host's
            // notes.
            assertEquals(main.getString(R.string.update_available, "0.6.5") + "\n\nВиправлення", shadowOf(lastDialog()).message)
            lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor("the installer") { shadowOf(main).peekNextStartedActivity() != null }
            val install = shadowOf(main).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            val apk = File(install.data!!.path!!)
            assertEquals("viccom-scan-0.6.5.apk", apk.name)
            // The installer intent must carry the APK MIME type and a file named after the new
            // version. The file's SHA-256 digest must equal that of the bytes the host served,
            // compared with MessageDigest.isEqual.
            assertTrue(MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(host.apk),
                MessageDigest.getInstance("SHA-256").digest(apk.readBytes())))
        } finally {
            host.stop()
        }
        val main = start(MainActivity::class.java)
        // The host is stopped by now, so a manual check must end in the err_network toast.
        main.checkUpdate(true)
        waitFor("the error toast") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.err_network) }
        // minVersionCode 605 is above the 604 shown in settings, so this offer must be
        // update_required and not optional.
        val required = UpdateHost(606, "0.6.6", minVersionCode = 605).apply { start() }
        try {
            main.checkUpdate(true)
            waitFor("the required offer") { dialogShown() }
            assertEquals(main.getString(R.string.update_required, "0.6.6"), shadowOf(lastDialog()).message)
        } finally {
            required.stop()
        }
        val latest = UpdateHost().apply { start() }
        try {
            main.checkUpdate(true)
            // A host built with default arguments is expected to give the update_latest toast.
            waitFor("the latest toast") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.update_latest) }
        } finally {
            latest.stop()
        }
    }

    @Test
    fun logoutWarnsOfUnsentOpsAndEndsSession() {
        signedIn(erp)
        app.loader.load(app.store(), 101)
        app.counting().scan(101, "4820000000011")
        val main = start(MainActivity::class.java)
        main.confirmLogout()
        waitFor("the confirmation") { dialogShown() }
        // The single scan is still unsent, so the logout warning names 1 pending op.
        assertEquals(main.getString(R.string.logout_pending, 1), shadowOf(lastDialog()).message)
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the sign-in screen") { main.isFinishing }
        assertFalse(app.session.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        signedIn(erp)
        // ErpServer drops the token on /auth/logout, but the local session stays signed in until a
        // call fails.
        app.api.logout()
        assertTrue(app.session.isLoggedIn())
        // /me with the dropped token gets a 401. The test expects an ApiException with
        // isUnauthorized, after which the session must be logged out.
        try { app.api.me(); error("the revoked token was accepted") } catch (e: com.garderex.viccomscan.data.ApiException) { assertTrue(e.isUnauthorized) }
        assertFalse(app.session.isLoggedIn())
    }
}
