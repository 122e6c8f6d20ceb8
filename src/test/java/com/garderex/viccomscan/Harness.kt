package com.garderex.viccomscan

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.garderex.viccomscan.stubs.AndroidKeyStoreStub
import com.garderex.viccomscan.stubs.ErpServer
import com.garderex.viccomscan.ui.AuditActivity
import com.garderex.viccomscan.ui.LoginActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

const val PHONE = "+380501234567"

/** A test against the ERP stand-in, which runs for that test alone. */
abstract class ErpTest {
    protected val erp = ErpServer().apply { start() }

    @After fun stopErp() = erp.stop()
}

val app: App get() = RuntimeEnvironment.getApplication() as App

/** Runs the main looper until [done] holds; background work posts its results there. */
fun waitFor(what: String, done: () -> Boolean) {
    repeat(3000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

/** Runs the main looper's tasks that are due within [ms] (SyncManager.request waits on it). */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Signs in through the app's own client and session, without the screens. */
fun signedIn(erp: ErpServer, phone: String = PHONE): App {
    AndroidKeyStoreStub.install()
    app.session.server = "https://localhost:${erp.port}"
    app.api.requestOtp(phone)
    app.session.save(app.api.verifyOtp(phone, erp.lastCode(phone)!!, "test"))
    return app
}

/** What the scanner sends for one read code. */
fun scan(code: String) {
    app.sendBroadcast(Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", code))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Sends the whole queue and waits until nothing is pending. */
fun syncAll() {
    val before = app.session.lastSync
    app.sync.now()
    waitFor("the sync") { app.store().pendingCount() == 0 && app.session.lastSync != before }
}

/** Opens an audit's screen and waits until its snapshot is listed and its header filled. */
fun openAudit(id: Long): AuditActivity {
    val screen = start(AuditActivity::class.java, Intent(app, AuditActivity::class.java).putExtra("audit_id", id))
    waitFor("the audit's items and header") { screen.findViewById<ListView>(R.id.list).adapter.count > 0 && text(screen, R.id.summary).isNotEmpty() }
    return screen
}

fun text(screen: Activity, id: Int): String = screen.findViewById<TextView>(id).text.toString()

fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
    Robolectric.buildActivity(type, intent).setup().get()

fun lastDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

fun dialogShown(): Boolean = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.isShowing == true

/** Points the app at [erp] through the sign-in screen's server dialog. */
fun pickServer(login: LoginActivity, erp: ErpServer) {
    login.findViewById<View>(R.id.server_change).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val dialog = lastDialog()
    (shadowOf(dialog).view as EditText).setText("localhost:${erp.port}")
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    waitFor("the server probe") { app.session.server == "https://localhost:${erp.port}" }
}

/** Asks for a code for [phone] on the sign-in screen and enters the one that the stand-in printed. */
fun enterCode(login: LoginActivity, erp: ErpServer, phone: String = PHONE) {
    login.findViewById<EditText>(R.id.phone).setText(phone)
    login.findViewById<View>(R.id.primary).performClick()
    waitFor("the code stage") { login.findViewById<View>(R.id.code).isShown }
    login.findViewById<EditText>(R.id.code).setText(erp.lastCode(phone))
    login.findViewById<View>(R.id.primary).performClick()
}

/** Signs in through the real sign-in screen with the code that the stand-in printed. */
fun signIn(erp: ErpServer): LoginActivity {
    AndroidKeyStoreStub.install()
    val login = start(LoginActivity::class.java)
    pickServer(login, erp)
    enterCode(login, erp)
    waitFor("the sign-in") { login.isFinishing }
    return login
}

/** The view under [root] that shows [text]. */
fun findText(root: View, text: String): TextView? {
    if (root is TextView && root.text.toString() == text) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
    return null
}
