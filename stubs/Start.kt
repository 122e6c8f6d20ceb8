// The start command (README: mvn -B -q test-compile exec:exec@start). Brings up the stand-ins, the
// ERP on https://localhost:8443 and the update host on downloads.example:443, then launches the app
// under Robolectric, its host here, as a phone's launcher does, and prints what the first screen shows.
package com.garderex.viccomscan.stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garderex.viccomscan.ui.MainActivity
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun main() {
    val erp = ErpServer().apply { start(8443) }
    val updates = UpdateHost().apply { start() }
    val result = JUnitCore.runClasses(AppLauncher::class.java)
    result.failures.forEach { println(it.trace) }
    erp.stop()
    updates.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Runs inside Robolectric: the package's launch intent, then whichever screen it hands over to. */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        AndroidKeyStoreStub.install()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen: Activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(screen).nextStartedActivity?.let { next ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, next).setup().get()
        }
        println("\n== First screen: ${screen.javaClass.simpleName} \"${screen.title}\" ==")
        show(screen.window.decorView.findViewById(android.R.id.content))
        println("== Server dialog (Змінити / Change): enter localhost:8443; phone +380501234567; " +
            "the ERP stand-in prints the SMS code. ==")
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is EditText) println("  [${v.hint}] ${v.text}")
        else if (v is TextView && v.text.isNotEmpty()) println("  ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}
