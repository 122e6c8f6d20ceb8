/*
 * Signs a user in with a phone number and a one-time code, and lets the server origin be changed
 * before signing in. The primary button calls requestCode or submit depending on codeStage, and a
 * successful code request switches the screen to the code stage and starts a resend countdown. The
 * busy flag stops requests from overlapping, and setBusy together with the two stage methods
 * decides whether the server button is enabled. A server typed into the dialog is probed through
 * the api and is stored in the session only if the probe succeeds. A verified login is saved and
 * MainActivity replaces the task, while a user without the inventory right has the new session
 * logged out and cleared.
 */
package com.garderex.viccomscan.ui

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.garderex.viccomscan.BuildConfig
import com.garderex.viccomscan.R
import com.garderex.viccomscan.data.ApiException
import com.garderex.viccomscan.data.Prefs

// OTP login screen. Two stages back to back: the phone number, then the six-digit code.
// The resend button stays disabled until the cooldown returned by the server runs out.
class LoginActivity : BaseActivity() {

    private lateinit var phone: EditText
    private lateinit var code: EditText
    private lateinit var primary: Button
    private lateinit var resend: Button
    private lateinit var change: Button
    private lateinit var message: TextView
    private lateinit var server: TextView
    private lateinit var serverChange: Button
    /**
     * Holds the current resend countdown; it is cancelled before a new one starts, when returning
     * to the phone stage and in onDestroy, so only one countdown runs at a time.
     */
    private var timer: CountDownTimer? = null
    /**
     * True while requestOtp or verifyOtp is running; requestCode and submit return early while it
     * is set, but the server probe does not set it.
     */
    private var busy = false
    /**
     * False while the phone is being entered and true once a code was sent; it decides what the
     * primary button does and whether the server can be changed.
     */
    private var codeStage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        phone = findViewById(R.id.phone)
        code = findViewById(R.id.code)
        primary = findViewById(R.id.primary)
        resend = findViewById(R.id.resend)
        change = findViewById(R.id.change_phone)
        message = findViewById(R.id.message)

        val logo = findViewById<ImageView>(R.id.logo)
        val bmp = BitmapFactory.decodeResource(resources, R.drawable.login_logo)
        logo.setImageDrawable(RoundedBitmapDrawable(bmp))

        server = findViewById(R.id.server)
        serverChange = findViewById(R.id.server_change)
        showServer()
        serverChange.setOnClickListener { askServer() }

        // The country prefix is prefilled with the cursor at its end, so the user types only the
        // rest of the number.
        phone.setText("+380")
        phone.setSelection(phone.text.length)

        primary.setOnClickListener { if (codeStage) submit() else requestCode() }
        resend.setOnClickListener { requestCode() }
        change.setOnClickListener { showPhoneStage() }
    }

    private fun showServer() {
        // Show the host only, falling back to the raw server string.
        val host = Uri.parse(app.session.server).host ?: app.session.server
        server.text = getString(R.string.server_label, Prefs.shownServer(this, host))
    }

    // Only HTTPS is accepted; returns the origin (scheme, host and any non-default port)
    // or null when the input isn't usable.
    private fun normalizeServer(raw: String): String? {
        var s = raw.trim()
        if (s.isEmpty()) return null
        if (!s.contains("://")) s = "https://$s"
        val uri = Uri.parse(s)
        if (uri.scheme != "https" || uri.host.isNullOrEmpty()) return null
        // No port or port 443 gives no suffix and any other port is kept, so ":443" and no port
        // give the same origin; path, query and fragment are always dropped.
        val port = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
        return "https://${uri.host}$port"
    }

    private fun askServer() {
        val input = EditText(this).apply {
            setText(app.session.server)
            setSelection(text.length)
            hint = getString(R.string.server_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setSingleLine()
        }
        val dialog: AlertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.server_dialog_title)
            .setView(input)
            .setPositiveButton(R.string.server_ok, null) // wired below to keep the dialog open on bad input
            .setNeutralButton(R.string.server_reset) { _, _ -> applyServer(BuildConfig.DEFAULT_SERVER, false) }
            .setNegativeButton(R.string.server_cancel, null)
            .create()
        // The positive button's listener is attached only once the dialog is showing, because
        // getButton returns it only then; replacing the default listener keeps the dialog open and
        // shows an error on bad input.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val origin = normalizeServer(input.text.toString())
                if (origin == null) {
                    input.error = getString(R.string.server_only_https)
                } else {
                    dialog.dismiss()
                    applyServer(origin, true)
                }
            }
        }
        dialog.show()
    }

    // With verify, the new server only becomes the working one once it has answered the
    // probe; until then the old one is kept.
    private fun applyServer(origin: String, verify: Boolean) {
        // Picking the current server again does nothing; this includes a reset while already on
        // the default.
        if (origin == app.session.server) return
        if (!verify) {
            // Reset to the default is applied without a probe.
            app.session.server = origin
            showServer()
            message.text = ""
            return
        }
        message.setText(R.string.server_checking)
        serverChange.isEnabled = false
        // serverChange stays disabled while the probe runs so a second probe cannot start, and the
        // session server changes only in ok.
        async(work = { app.api.probe(origin) }, ok = {
            serverChange.isEnabled = true
            app.session.server = origin
            showServer()
            message.text = ""
        }, fail = { e ->
            serverChange.isEnabled = true
            // An ApiException means the server answered, but not as the expected API.
            message.text = if (e is ApiException) getString(R.string.server_not_api) else describe(e)
        })
    }

    private fun normalizedPhone(): String? {
        // Only digits count, so spaces, dashes, brackets and the plus sign are ignored; "+380 50
        // 111 22 33" gives 12 digits starting with 380 and "050 111 22 33" gives 10 starting with
        // 0, and both return "+380501112233"; any other form returns null.
        var digits = phone.text.toString().filter { it.isDigit() }
        if (digits.length == 12 && digits.startsWith("380")) return "+$digits"
        if (digits.length == 10 && digits.startsWith("0")) return "+38$digits"
        return null
    }

    private fun setBusy(value: Boolean) {
        busy = value
        primary.isEnabled = !value
        // Resend is not touched here; the callers and the countdown control it.
        change.isEnabled = !value
        // The server can only be switched in the phone stage.
        serverChange.isEnabled = !value && !codeStage
    }

    private fun showPhoneStage() {
        timer?.cancel()
        codeStage = false
        serverChange.isEnabled = true
        phone.isEnabled = true
        code.visibility = View.GONE
        code.setText("")
        resend.visibility = View.GONE
        change.visibility = View.GONE
        primary.setText(R.string.login_get_code)
        message.text = ""
    }

    private fun showCodeStage(resendIn: Int) {
        codeStage = true
        serverChange.isEnabled = false
        // The phone field is locked, so submit sends the code with the same number it was
        // requested for.
        phone.isEnabled = false
        code.visibility = View.VISIBLE
        code.requestFocus()
        resend.visibility = View.VISIBLE
        change.visibility = View.VISIBLE
        primary.setText(R.string.login_submit)
        message.setText(R.string.login_code_sent)
        startResendTimer(resendIn)
    }

    private fun startResendTimer(sec: Int) {
        timer?.cancel()
        resend.isEnabled = false
        // millis/1000 rounds down, so the +1 shows the seconds rounded up: with 59.4 s left the
        // label shows 60; a sec of zero or less finishes at once and enables resend.
        timer = object : CountDownTimer(sec * 1000L, 1000L) {
            override fun onTick(millis: Long) {
                resend.text = getString(R.string.login_resend_wait, (millis / 1000).toInt() + 1)
            }

            override fun onFinish() {
                resend.setText(R.string.login_resend)
                resend.isEnabled = true
            }
        }.start()
    }

    private fun requestCode() {
        val number = normalizedPhone()
        if (number == null) {
            message.setText(R.string.login_bad_phone)
            return
        }
        // The number is checked before busy, so a bad number shows its message even while a
        // request is running.
        if (busy) return
        setBusy(true)
        // Resend stays disabled during the request; on success the new countdown keeps it
        // disabled, and on failure it is enabled again only in the code stage.
        resend.isEnabled = false
        message.text = ""
        // The same call serves the resend button, so in the code stage a success calls
        // showCodeStage again, which resets the message and restarts the countdown with the new
        // resendIn.
        async(
            work = { app.api.requestOtp(number) },
            ok = { resendIn ->
                setBusy(false)
                showCodeStage(resendIn)
            },
            fail = { e ->
                setBusy(false)
                message.text = describe(e)
                // In the code stage, let the user try to resend again.
                if (codeStage) resend.isEnabled = true
            }
        )
    }

    private fun submit() {
        // In the code stage the phone field is locked, so this is the number the code was sent to.
        val number = normalizedPhone() ?: return
        val otp = code.text.toString().trim()
        // Only the trimmed length is checked; whether the six characters are all digits is not
        // checked here.
        if (otp.length != 6) {
            message.setText(R.string.login_bad_code)
            return
        }
        if (busy) return
        setBusy(true)
        message.text = ""
        // In the no-rights branch, saving, logging out and clearing run in order inside one work
        // block; if that block fails, busy is released and the screen stays in the code stage.
        async(
            work = { app.api.verifyOtp(number, otp, app.session.deviceName()) },
            ok = { r ->
                // Users without the inventory right are not let in.
                if (!r.user.canUseInventory) {
                    // Sign out the token just received (best effort); wipe the session in any case.
                    async(
                        work = {
                            app.session.save(r)
                            try { app.api.logout() } catch (_: Exception) {}
                            app.session.clear()
                        },
                        ok = {
                            setBusy(false)
                            showPhoneStage()
                            message.setText(R.string.login_no_rights)
                        },
                        fail = { setBusy(false) }
                    )
                } else {
                    app.session.save(r)
                    // NEW_TASK with CLEAR_TASK removes this screen and everything under it, so
                    // Back does not return to the login screen.
                    startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
            },
            fail = { e ->
                setBusy(false)
                message.text = describe(e)
                // After too many attempts or an expired code, clear the entered digits.
                if (e is ApiException && (e.code == "otp_attempts_exceeded" || e.code == "otp_expired")) {
                    code.setText("")
                }
            }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids 1 and 3 must match the cases in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.menu_diag).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 3, 2, R.string.menu_language)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> startActivity(Intent(this, DiagnosticsActivity::class.java))
            3 -> {
                // Toggle between English and Ukrainian.
                val next = if (Prefs.language(this) == "en") "uk" else "en"
                Prefs.setLanguage(this, next)
                // recreate rebuilds the activity so the new language takes effect; codeStage and
                // the timer are plain fields and are not carried over.
                recreate()
            }
        }
        // true is returned for every item, including ids that match no case.
        return true
    }

    override fun onDestroy() {
        // Cancelling the countdown stops onTick and onFinish from touching the views of a
        // destroyed activity.
        timer?.cancel()
        super.onDestroy()
    }
}
