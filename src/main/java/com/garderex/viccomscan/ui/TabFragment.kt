package com.garderex.viccomscan.ui

import android.app.Fragment

import com.garderex.viccomscan.App
import com.garderex.viccomscan.data.ApiException

import java.util.concurrent.Executor

/** Common base for the tab fragments — async helper with session-expiry handling. */
abstract class TabFragment : Fragment() {

	protected val app: App
		get() = activity.application as App

	protected val main: MainActivity
		get() = activity as MainActivity

	protected fun <T> async(
		work: () -> T,
		ok: (T) -> Unit,
		fail: (Throwable) -> Unit = {},
		executor: Executor = Async.pool,
	) {
		Async.run(executor, work) { r ->
			if (!isAdded || activity == null) return@run
			val e = r.exceptionOrNull()
			when {
				e == null -> ok(r.getOrThrow())
				e is ApiException && e.isUnauthorized -> main.logoutLocal()
				else -> fail(e)
			}
		}
	}

	/** Re-render when the tab becomes visible (e.g. data changed elsewhere). */
	override fun onHiddenChanged(hidden: Boolean) {
		super.onHiddenChanged(hidden)
		if (!hidden) refresh()
	}

	override fun onResume() {
		super.onResume()
		if (!isHidden) refresh()
	}

	abstract fun refresh()
}
