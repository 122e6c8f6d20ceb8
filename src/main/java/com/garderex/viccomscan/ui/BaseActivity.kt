package com.garderex.viccomscan.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garderex.viccomscan.App
import com.garderex.viccomscan.R
import com.garderex.viccomscan.data.ApiException
import com.garderex.viccomscan.data.LocaleHelper
import com.garderex.viccomscan.data.NetworkException
import com.garderex.viccomscan.data.Prefs
import com.garderex.viccomscan.db.AuditLockedException
import java.util.concurrent.Executor

/**
 * Спільне для всіх екранів: тема й мова, фонові виклики у пул [Async.pool],
 * скасування колбеків після закриття, вихід на логін для неавторизованого запиту.
 */
abstract class BaseActivity : Activity() {

    /**
     * Set to false in onDestroy. Callbacks from async check it, so results that arrive after the
     * screen is gone are dropped.
     */
    protected var alive = true
        private set

    // Знімок теми й мови, з якими екран було створено.
    private var appearanceStamp = 0

    /** Глобальний об'єкт [App]. */
    protected val app: App get() = application as App

    /**
     * Every resource lookup on this screen goes through the context returned by LocaleHelper.wrap,
     * including the strings read in onCreate.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Тему — до super.onCreate.
        setTheme(Prefs.themeRes(this))
        super.onCreate(savedInstanceState)
        // Taken after the theme and language are applied. onResume compares against it, so a
        // change made on another screen recreates this one when it returns to the front.
        appearanceStamp = Prefs.stamp(this)
    }

    override fun onResume() {
        super.onResume()
        // Тема або мова змінилися — перестворити екран.
        if (Prefs.stamp(this) != appearanceStamp) recreate()
    }

    /**
     * Виконати [work] через [executor], результат (або помилку) передати в [ok] / [fail],
     * якщо Activity ще жива. Неавторизований запит — вихід на логін, далі колбек не викликати.
     */
    protected fun <T> async(work: () -> T, ok: (T) -> Unit, fail: (Throwable) -> Unit,
                            executor: Executor = Async.pool) {
        // An unauthorized ApiException never reaches fail. The session is cleared and the login
        // screen opens instead.
        Async.run(executor, work) { result ->
            if (!alive) return@run
            result.fold(
                onSuccess = ok,
                onFailure = { e ->
                    if (e is ApiException && e.isUnauthorized) goLogin() else fail(e)
                })
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK removes every screen in the task, so Back cannot return to a screen
     * from the cleared session.
     */
    protected fun goLogin() {
        app.session.clear()
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /** Короткий людський опис помилки для діалогу/тосту. */
    protected fun describe(e: Throwable): String = when (e) {
        is NetworkException -> getString(R.string.err_network)
        is ApiException -> when (e.code) {
            "not_viccom_api" -> getString(R.string.server_not_api)
            "bad_url" -> getString(R.string.server_only_https)
            "otp_invalid" -> e.attemptsLeft?.let { getString(R.string.err_otp_invalid, it) }
                ?: getString(R.string.err_otp_invalid_plain)
            "otp_expired" -> getString(R.string.err_otp_expired)
            "otp_attempts_exceeded" -> getString(R.string.err_otp_attempts)
            "too_many_requests" -> e.retryAfter?.let { getString(R.string.err_too_many, it) }
                ?: getString(R.string.err_too_many_plain)
            "forbidden" -> getString(R.string.err_forbidden)
            "maintenance" -> getString(R.string.err_maintenance)
            "bad_response" -> getString(R.string.err_bad_response)
            "bad_checksum" -> getString(R.string.err_bad_checksum)
            "no_storage" -> getString(R.string.err_no_storage)
            "update_unavailable" -> getString(R.string.err_update_unavailable, e.status)
            else -> e.message ?: e.code
        }
        is AuditLockedException -> getString(R.string.audit_locked)
        else -> e.message ?: e.javaClass.simpleName
    }

    /**
     * alive is cleared before super.onDestroy, so any callback delivered from then on returns
     * early.
     */
    override fun onDestroy() {
        alive = false
        super.onDestroy()
    }
}
