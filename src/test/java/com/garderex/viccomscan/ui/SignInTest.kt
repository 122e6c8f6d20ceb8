/*
 * Tests LoginActivity against the test ERP. The server address must be https and must point at the
 * API; the neutral button resets it to the default. Signing in with the code the server made opens
 * MainActivity with three nav entries. A bad phone, the resend countdown, a wrong code and a user
 * without rights all keep the user on the sign-in screen. The sign-in menu can switch the
 * language, and a new LoginActivity then shows English text.
 */
package com.garderex.viccomscan.ui

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.garderex.viccomscan.R
import com.garderex.viccomscan.ErpTest
import com.garderex.viccomscan.app
import com.garderex.viccomscan.data.Prefs
import com.garderex.viccomscan.enterCode
import com.garderex.viccomscan.idleFor
import com.garderex.viccomscan.lastDialog
import com.garderex.viccomscan.pickServer
import com.garderex.viccomscan.signIn
import com.garderex.viccomscan.start
import com.garderex.viccomscan.stubs.AndroidKeyStoreStub
import com.garderex.viccomscan.stubs.UpdateHost
import com.garderex.viccomscan.text
import com.garderex.viccomscan.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest : ErpTest() {
    /**
     * Opens the server dialog and idles the main looper so the dialog is showing before lastDialog
     * is read.
     */
    private fun serverDialog(login: LoginActivity): AlertDialog {
        login.findViewById<View>(R.id.server_change).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return lastDialog()
    }

    @Test
    fun serverAddressIsCheckedProbedAndReset() {
        val login = start(LoginActivity::class.java)
        val dialog = serverDialog(login)
        val input = shadowOf(dialog).view as EditText
        input.setText("http://localhost:${erp.port}")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        // A plain http address must be refused inside the dialog. The error is set on the field
        // and the dialog stays open.
        assertEquals(login.getString(R.string.server_only_https), input.error)
        dialog.dismiss()

        val updates = UpdateHost().apply { start() }
        try {
            val other = serverDialog(login)
            (shadowOf(other).view as EditText).setText("downloads.example")
            other.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor("the refusal") { text(login, R.id.message) == login.getString(R.string.server_not_api) }
            assertTrue(app.session.isDefaultServer)
        } finally {
            updates.stop()
        }

        pickServer(login, erp)
        assertEquals(login.getString(R.string.server_label, "localhost"), text(login, R.id.server))
        serverDialog(login).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(app.session.isDefaultServer)
        // The neutral button brings back the default server, labelled "erp.example".
        assertEquals(login.getString(R.string.server_label, "erp.example"), text(login, R.id.server))
    }

    @Test
    fun signInWithPrintedCodeOpensMainScreen() {
        val login = signIn(erp)
        assertTrue(app.session.isLoggedIn())
        assertEquals("Олена Коваль", app.session.user!!.name)
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = start(MainActivity::class.java, next)
        // The main screen is built from the intent the sign-in started, and it must show three nav
        // entries.
        assertEquals(3, main.findViewById<LinearLayout>(R.id.nav).childCount)
    }

    @Test
    fun badPhoneWrongCodeAndUserWithoutRights() {
        // Installs the in-memory keystore provider before the sign-in screen starts.
        AndroidKeyStoreStub.install()
        val login = start(LoginActivity::class.java)
        pickServer(login, erp)
        login.findViewById<EditText>(R.id.phone).setText("12345")
        login.findViewById<View>(R.id.primary).performClick()
        // "12345" is refused locally with login_bad_phone. The message is read without a wait.
        assertEquals(login.getString(R.string.login_bad_phone), text(login, R.id.message))

        login.findViewById<EditText>(R.id.phone).setText("050 123 45 67")
        login.findViewById<View>(R.id.primary).performClick()
        waitFor("the code stage") { login.findViewById<View>(R.id.code).isShown }
        assertFalse(login.findViewById<View>(R.id.resend).isEnabled)
        idleFor(30_500)
        // After 30.5 s the resend label is expected to show a wait of 31 and the button to stay
        // disabled. After 30 s more, it must be enabled.
        assertEquals(login.getString(R.string.login_resend_wait, 31), text(login, R.id.resend))
        idleFor(30_000)
        assertTrue(login.findViewById<View>(R.id.resend).isEnabled)
        // The spaced local number is expected to be sent as "+380501234567". The wrong code is
        // chosen so that it surely differs from the one the server made.
        val wrong = if (erp.lastCode("+380501234567") == "000000") "111111" else "000000"
        login.findViewById<EditText>(R.id.code).setText(wrong)
        login.findViewById<View>(R.id.primary).performClick()
        // ErpServer allows MAX_ATTEMPTS = 5 tries, so one wrong try leaves 4 in attempts_left, and
        // that number must appear in the message.
        waitFor("the wrong-code message") { text(login, R.id.message) == login.getString(R.string.err_otp_invalid, 4) }

        login.findViewById<View>(R.id.change_phone).performClick()
        enterCode(login, erp, "+380671112233")
        waitFor("the refusal") { text(login, R.id.message) == login.getString(R.string.login_no_rights) }
        assertFalse(app.session.isLoggedIn())
        // A user refused for lacking rights must not be signed in, and the screen must not close.
        assertFalse(login.isFinishing)
    }

    @Test
    fun languageFromSignInMenuRecreatesInEnglish() {
        val login = start(LoginActivity::class.java)
        // Menu item 3 switches to English. A new LoginActivity must then label its primary button
        // "Get code".
        shadowOf(login).clickMenuItem(3)
        assertEquals("en", Prefs.language(app))
        val again = start(LoginActivity::class.java)
        assertEquals("Get code", text(again, R.id.primary))
    }
}
