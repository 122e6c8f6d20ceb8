package com.garderex.viccomscan.data

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Журнал подій застосунку: рядки у файлі сховища застосунку, які показує діагностика. */
object Diag {
    private var file: File? = null

    @Synchronized
    fun init(ctx: Context) {
        file = File(ctx.filesDir, "diag.log")
    }

    /** One line: time, tag and message. Before [init] nothing is written. */
    @Synchronized
    fun log(tag: String, msg: String) {
        val f = file ?: return
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        f.appendText("$time $tag: $msg\n")
    }

    /** The newest [n] lines, oldest first; "" when there are none. */
    @Synchronized
    fun tail(n: Int): String {
        val f = file ?: return ""
        if (!f.exists()) return ""
        return f.readLines().takeLast(n).joinToString("\n")
    }

    @Synchronized
    fun clear() {
        file?.writeText("")
    }

    /** Logs an uncaught exception with its stack trace, then hands it to the previous handler. */
    fun installCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            val trace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }
            log("CRASH", "thread=${t.name} $trace".trimEnd())
            previous?.uncaughtException(t, e)
        }
    }
}
