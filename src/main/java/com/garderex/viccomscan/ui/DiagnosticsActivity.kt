/*
 * Builds a plain-text diagnostics report off the main thread and shows it in a selectable
 * monospace view inside a scroll view. build() gathers the app version, time, device, server, user
 * id, network, local store counts and failing queue operations, then recent log events. On success
 * the text goes both to the view and to report; on failure only the view shows describe(e). The
 * options menu shares report, clears the log and rebuilds, or just rebuilds.
 */
package com.garderex.viccomscan.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.garderex.viccomscan.BuildConfig
import com.garderex.viccomscan.R
import com.garderex.viccomscan.data.Diag
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Що всередині: версія, пристрій, мережа, стан черги та журнал подій.
 * Звітом можна поділитися одним текстом.
 */
class DiagnosticsActivity : BaseActivity() {

    private lateinit var text: TextView
    /**
     * Share sends whatever this holds: it is empty until the first build succeeds, and a failed
     * rebuild leaves the previous text in place.
     */
    private var report = ""

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        title = getString(R.string.diag_title)
        text = TextView(this).apply {
            textSize = 12f
            typeface = Typeface.MONOSPACE
            setPadding(16, 16, 16, 16)
            setTextColor(Ui.color(context, R.attr.vsText))
            setTextIsSelectable(true)
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Ui.color(context, R.attr.vsBg))
            addView(text)
        })
        // Runs once per creation; when BaseActivity recreates the screen after a theme or language
        // change, the report is rebuilt.
        build()
    }

    private fun build() {
        // Through BaseActivity.async the work runs on Async.pool by default, and the callbacks are
        // dropped once the screen is destroyed.
        async(
            work = {
                val s = StringBuilder("VICCOM Scan ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n")
                s.append("Час: ")
                    .append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date()))
                    .append("\n")
                s.append("Пристрій: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                    .append(", Android ").append(Build.VERSION.RELEASE)
                    .append(" (API ").append(Build.VERSION.SDK_INT).append("), ")
                    .append(Build.DISPLAY).append("\n")
                s.append("Сервер: ").append(app.session.server).append("\n")
                s.append("Користувач: ").append(app.session.user?.let { "id ${it.id}" } ?: "не виконано вхід")
                    .append("\n")
                val net = try {
                    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
                } catch (e: SecurityException) {
                    // A SecurityException leaves net null, so the report shows the same "no
                    // network" text as a missing connection.
                    null
                }
                s.append("Мережа: ")
                    .append(if (net?.isConnected == true) net.typeName else "немає").append("\n")
                app.storeOrNull()?.let { st ->
                    val stats = st.stats()
                    // Reached only when app.storeOrNull() returns a store; otherwise the counts,
                    // queue and problem lines are all left out. A key missing from stats is
                    // appended as the text null.
                    s.append("Локально: ревізій ").append(stats["audits"])
                        .append(", позицій ").append(stats["items"]).append("\n")
                    s.append("Черга: очікує ").append(stats["pending"])
                        .append(", відправляється ").append(stats["sending"])
                        .append(", відхилено ").append(stats["failed"])
                        .append(", конфліктів ").append(stats["conflict"]).append("\n")
                    // Операції, що не пройшли.
                    val problems = st.problemSummary()
                    // Each problem gets its own line with a two-space dash prefix, so two entries
                    // add two lines under the heading.
                    if (problems.isNotEmpty()) {
                        s.append("Проблемні операції:\n")
                        s.append(problems.joinToString("\n") { "  - $it" }).append("\n")
                    }
                }
                s.append("\nЖурнал (останні події):\n")
                s.append(Diag.tail(60).ifEmpty { "(порожньо)" })
                s.toString()
            },
            ok = { r ->
                report = r
                text.text = r
            },
            fail = { e -> text.text = describe(e) })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Ids 1 to 3 must match the branches in onOptionsItemSelected; the order argument lists
        // share, clear and refresh in that sequence.
        menu.add(0, 1, 0, R.string.diag_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 2, 1, R.string.diag_clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 3, 2, R.string.menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        1 -> {
            // The chooser makes the user pick a target each time, and it sends the report as last
            // built, not a fresh one.
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "VICCOM Scan: діагностика")
                    .putExtra(Intent.EXTRA_TEXT, report),
                getString(R.string.diag_share)))
            true
        }
        2 -> {
            // The log is cleared before rebuilding, so the new report shows the empty placeholder
            // instead of old events.
            Diag.clear()
            Toast.makeText(this, R.string.diag_cleared, Toast.LENGTH_SHORT).show()
            build(); true
        }
        3 -> {
            build(); true
        }
        // Навмисний збій для перевірки журналу.
        4 -> throw IllegalStateException("тестовий збій для перевірки журналу")
        // The Up button finishes the screen; any other unmatched id is still reported as handled.
        android.R.id.home -> {
            finish(); true
        }
        else -> true
    }
}
