/*
 * Shows a home dashboard with the sync status, counts of active, pending and problem items, and
 * the most recently opened audit. Every update goes through load, which gathers local store
 * statistics and session values, plus an active-audit total from the api when asked and online. It
 * packs these into a Data, and the second lambda given to async hands that Data to bind, which
 * updates the views. Loads are started by the tiles and buttons, by sync events while the fragment
 * is visible, by connectivity broadcasts and by refresh. The sync listener and the receiver are
 * added in onResume and removed in onPause, so these updates arrive only while the fragment is
 * resumed.
 */
package com.garderex.viccomscan.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.garderex.viccomscan.R
import com.garderex.viccomscan.data.Audit
import com.garderex.viccomscan.data.Summary
import com.garderex.viccomscan.db.SyncManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeFragment : TabFragment(), SyncManager.Listener {
    private lateinit var root: View
    /**
     * Id of the audit shown in the recent card, set by bind; 0 means there is none, and the resume
     * button then does nothing.
     */
    private var recentId = 0L

    override fun onCreateView(inf: LayoutInflater, container: ViewGroup?, b: Bundle?): View {
        root = inf.inflate(R.layout.fragment_home, container, false)
        root.findViewById<View>(R.id.tile_active).setOnClickListener { main.selectTab(1) }
        // Asks sync to run now, then reloads from local data only, without the server query.
        root.findViewById<View>(R.id.tile_pending).setOnClickListener { app.sync.now(); load(false) }
        root.findViewById<View>(R.id.tile_problems).setOnClickListener {
            startActivity(Intent(activity, ProblemsActivity::class.java).putExtra("audit_id", 0L))
        }
        root.findViewById<Button>(R.id.sync_now).setOnClickListener { app.sync.now(); load(false) }
        root.findViewById<Button>(R.id.resume).setOnClickListener {
            if (recentId != 0L) startActivity(Intent(activity, AuditActivity::class.java).putExtra("audit_id", recentId))
        }
        return root
    }

    override fun onResume() {
        super.onResume(); app.sync.addListener(this)
        // Paired with the unregister in onPause, so connectivity changes trigger a reload only
        // while the fragment is resumed.
        activity?.registerReceiver(net, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onPause() {
        app.sync.removeListener(this)
        // Exceptions from unregistering are swallowed, so a pause without a matching registration
        // does not crash.
        try { activity?.unregisterReceiver(net) } catch (_: Exception) {}
        super.onPause()
    }

    /**
     * Sync events reload local counts only, and are ignored while the fragment is detached or
     * hidden.
     */
    override fun onSyncEvent(e: SyncManager.Event) { if (isAdded && !isHidden) load(false) }
    /**
     * Explicit refresh and connectivity changes are the paths that also ask the server for the
     * active total.
     */
    override fun refresh() = load(true)

    private val net = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { if (isAdded) load(true) }
    }

    private fun isOnline(): Boolean {
        return try {
            val cm = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            @Suppress("DEPRECATION") cm.activeNetworkInfo?.isConnected == true
        } catch (e: SecurityException) { true }
    }

    /**
     * The server query for the in-progress total runs only when server is true and the device is
     * online; any failure keeps the session value.
     */
    private fun load(server: Boolean) {
        // Connectivity is read once, before the async work, and that value drives both the server
        // decision and Data.online.
        val online = isOnline()
        async({
            val store = app.store()
            val stats = store.stats()
            val recent = app.session.recentAudit.takeIf { it != 0L }?.let { store.audit(it) }
            var active = app.session.activeCount
            var cached = true
            if (server && online) {
                try { active = app.api.audits(1, 1, "in_progress").total; app.session.activeCount = active; cached = false } catch (e: Exception) {}
            }
            // A negative activeCount falls back to counting downloaded audits whose status is
            // in_progress.
            if (active < 0) active = store.downloadedAudits().count { it.status == "in_progress" }
            // Missing stat keys count as 0; for example pending 2, sending 1 and failed 1 give 3
            // pending and 1 problem.
            Data(online, active, cached && !online, (stats["pending"] ?: 0) + (stats["sending"] ?: 0),
                (stats["failed"] ?: 0) + (stats["conflict"] ?: 0), recent, recent?.let { store.summary(it.id) })
        }, { d -> bind(d) })
    }

    private fun bind(d: Data) {
        // Leaves the views untouched if the fragment has no activity, such as a load finishing
        // after detach.
        val ctx = activity ?: return
        val dot = root.findViewById<View>(R.id.status_dot)
        val title = root.findViewById<TextView>(R.id.status_title)
        val detail = root.findViewById<TextView>(R.id.status_detail)

        val net = getString(if (d.online) R.string.home_online else R.string.home_offline)
        // The first match wins: problems beat pending, and pending beats offline, so 1 problem
        // with 3 pending shows the problems headline in the negative color.
        val (color, headline) = when {
            d.problems > 0 -> Ui.color(ctx, R.attr.vsNegative) to getString(R.string.home_status_problems, d.problems)
            d.pending > 0 -> Ui.color(ctx, R.attr.vsWarning) to getString(R.string.home_status_pending, d.pending)
            !d.online -> Ui.color(ctx, R.attr.vsWarning) to getString(R.string.home_offline)
            else -> Ui.color(ctx, R.attr.vsPositive) to getString(R.string.home_all_synced)
        }
        dot.background = Ui.rounded(ctx, color, 6f)
        title.text = headline
        val last = app.session.lastSync
        // lastSync is epoch milliseconds shown as HH:mm in the default locale; a value of 0 or
        // less shows the never-synced text.
        detail.text = "$net · " + if (last > 0) getString(R.string.home_last_sync,
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(last))) else getString(R.string.home_never_synced)
        // The sync-now button shows only when something is pending and the device is online.
        root.findViewById<View>(R.id.sync_now).visibility = if (d.pending > 0 && d.online) View.VISIBLE else View.GONE

        root.findViewById<TextView>(R.id.num_active).text = d.active.toString()
        root.findViewById<TextView>(R.id.num_pending).text = d.pending.toString()
        val np = root.findViewById<TextView>(R.id.num_problems)
        np.text = d.problems.toString()
        np.setTextColor(Ui.color(ctx, if (d.problems > 0) R.attr.vsNegative else R.attr.vsText))
        root.findViewById<TextView>(R.id.num_pending).setTextColor(
            Ui.color(ctx, if (d.pending > 0) R.attr.vsWarning else R.attr.vsText))

        val recent = d.recent
        recentId = recent?.id ?: 0L
        val sum = d.recentSummary
        root.findViewById<TextView>(R.id.recent_title).apply { text = recent?.number ?: ""; visibility = if (recent == null) View.GONE else View.VISIBLE }
        root.findViewById<View>(R.id.recent_empty).visibility = if (recent == null) View.VISIBLE else View.GONE
        root.findViewById<TextView>(R.id.recent_info).text = recent?.let {
            // A null or blank warehouse name, category name or date is dropped before joining with
            // dots.
            listOfNotNull(it.warehouse?.name, it.category?.name, it.date).filter { s -> s.isNotBlank() }.joinToString(" · ")
        } ?: ""
        val bar = root.findViewById<ProgressBar>(R.id.recent_bar)
        bar.progress = sum?.progress ?: 0
        bar.visibility = if (recent == null) View.GONE else View.VISIBLE
        root.findViewById<TextView>(R.id.recent_progress).text = sum?.let {
            getString(R.string.audit_summary_fmt, it.total, it.checked, it.unchecked, it.discrepancies, it.matched)
        } ?: ""
        // With no recent audit, the title, bar and resume button are hidden and the empty text is
        // shown instead.
        root.findViewById<View>(R.id.resume).visibility = if (recent == null) View.GONE else View.VISIBLE
    }

    /**
     * Snapshot built by load and read only by bind.
     */
    private class Data(val online: Boolean, val active: Int, val activeCached: Boolean, val pending: Int,
                       val problems: Int, val recent: Audit?, val recentSummary: Summary?)
}
