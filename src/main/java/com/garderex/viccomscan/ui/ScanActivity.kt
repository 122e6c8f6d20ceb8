package com.garderex.viccomscan.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.ToneGenerator

import com.garderex.viccomscan.db.ScanOutcome
import com.garderex.viccomscan.db.SyncManager

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// One shared single-thread worker for scan submissions from every ScanActivity subclass.
private val scanPool: ExecutorService = Executors.newSingleThreadExecutor()

/**
 * Shared scan plumbing for activities that accept barcodes: the scanner broadcast receiver,
 * submission on the shared scan worker (main thread stays free), a scan beep, the live-sync
 * listener, and the code ellipsizer.
 *
 * Subclasses supply only *where* the scan goes and how it looks on their screen:
 * - [auditId] — the audit the code is counted into
 * - [onScanOutcome] — local outcome
 * - [onScanFailed] — failed submit
 * - [onServerScan] / [onSyncChanged] — live updates from sync (optional)
 */
abstract class ScanActivity : BaseActivity(), SyncManager.Listener {

	private var tone: ToneGenerator? = null

	private val receiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			val code = (intent.getStringExtra("SCAN_BARCODE1") ?: "").trim()
			if (code.isNotEmpty()) submitScan(code)
		}
	}

	/** Audit that scans are submitted to. */
	protected abstract val auditId: Long
	protected open fun onServerScan(e: SyncManager.Event) {}
	protected open fun onSyncChanged() {}

	/** Local scan outcome. */
	protected abstract fun onScanOutcome(code: String, outcome: ScanOutcome)
	protected abstract fun onScanFailed(code: String, e: Throwable)

	/** Hand a code to the audit. Never blocks the main thread. */
	protected fun submitScan(code: String) {
		async(
			work = { app.counting().scan(auditId, code) },
			ok = { outcome ->
				beep(outcome.item != null || outcome.queued)
				onScanOutcome(code, outcome)
			},
			fail = {
				beep(false)
				onScanFailed(code, it)
			},
			executor = scanPool,
		)
	}

	override fun onSyncEvent(e: SyncManager.Event) {
		if (alive && e.auditId == auditId) {
			if (e.kind == "scan_result") {
				beep(e.matched)
				onServerScan(e)
			}
			onSyncChanged()
		}
	}

	protected fun beep(ok: Boolean) {
		try {
			val t = tone ?: ToneGenerator(AudioManager.STREAM_MUSIC, 80).also { tone = it }
			if (ok) t.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
			else t.startTone(ToneGenerator.TONE_PROP_NACK, 300)
		} catch (_: Throwable) { /* audio device unavailable */ }
	}

	protected fun shortCode(code: String): String =
		if (code.length > 20) code.take(4) + "…" + code.takeLast(4) else code

	override fun onResume() {
		super.onResume()
		registerReceiver(
			receiver,
			IntentFilter("nlscan.action.SCANNER_RESULT"),
		)
		app.sync.addListener(this)
		app.sync.request(500L)
	}

	override fun onPause() {
		app.sync.removeListener(this)
		unregisterReceiver(receiver)
		super.onPause()
	}

	override fun onDestroy() {
		tone?.release()
		super.onDestroy()
	}
}
