/*
 * Checks where the launcher intent for MainActivity leads. With no session it starts
 * LoginActivity, whose phone field is prefilled with "+380" and whose primary button asks for a
 * code. With a signed-in session and lastAudit set to an audit still in the store, it starts
 * AuditActivity for that audit. Once that audit's status is "completed", lastAudit is reset to 0
 * and nothing is started. The second test runs its own ErpServer and always stops it in finally.
 */
package com.garderex.viccomscan.ui

import android.widget.Button
import android.widget.EditText
import com.garderex.viccomscan.R
import com.garderex.viccomscan.signedIn
import com.garderex.viccomscan.stubs.ErpServer
import com.garderex.viccomscan.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchWithoutSessionOpensSignIn() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // nextStartedActivity takes the recorded intent off the queue. The LoginActivity is then
        // built from that same intent.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertEquals("+380", login.findViewById<EditText>(R.id.phone).text.toString())
        assertEquals(login.getString(R.string.login_get_code), login.findViewById<Button>(R.id.primary).text)
    }

    @Test
    fun freshLaunchReopensLastAuditStillInProgress() {
        val erp = ErpServer().apply { start() }
        try {
            val app = signedIn(erp)
            app.loader.load(app.store(), 101)
            app.session.lastAudit = 101
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            // peekNextStartedActivity leaves the intent queued, so the next line can still take
            // it.
            waitFor("the audit screen") { shadowOf(main).peekNextStartedActivity() != null }
            val next = shadowOf(main).nextStartedActivity
            assertEquals(AuditActivity::class.java.name, next.component!!.className)
            assertEquals(101L, next.getLongExtra("audit_id", 0))

            // Only the local status is changed here. A fresh MainActivity must then forget audit
            // 101 and start no activity.
            app.store().setStatus(101, "completed")
            val again = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            waitFor("the closed audit to be forgotten") { app.session.lastAudit == 0L }
            assertEquals(null, shadowOf(again).peekNextStartedActivity())
        } finally {
            erp.stop()
        }
    }
}
