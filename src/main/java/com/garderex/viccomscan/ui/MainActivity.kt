/*
 * Runs the signed-in screen. A signed-out session is sent straight to login; otherwise it builds a
 * three-cell nav bar and shows the tab kept in the saved state, then runs a silent update check
 * and may reopen the last audit. The tabs are fragments added on first need under fixed tags and
 * switched by show and hide, with the icons, labels and cells lists kept in the same index order
 * as tags. Update checks, downloads, logout and the audit lookup all go through async, which takes
 * a background block, a success callback and an error callback.
 */
package com.garderex.viccomscan.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.garderex.viccomscan.R
import com.garderex.viccomscan.data.UpdateInfo

/**
 * The signed-in shell: a nav bar switching Home, Audits and Settings, plus the
 * resume-on-launch and self-update checks.
 */
class MainActivity : BaseActivity() {

    /**
     * The tab index comes from this order: 0 home, 1 audits, 2 settings. The when in selectTab and
     * both title arrays must follow the same order.
     */
    private val tags = arrayOf("home", "audits", "settings")
    private val icons = ArrayList<IconView>()
    private val labels = ArrayList<TextView>()
    private val cells = ArrayList<View>()
    /**
     * The index of the shown tab, written by selectTab and saved under "tab" in
     * onSaveInstanceState.
     */
    private var current = 0

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The return after goLogin keeps the layout and nav from being built for a signed-out
        // session.
        if (!app.session.isLoggedIn()) {
            goLogin()
            return
        }
        setContentView(R.layout.activity_main)
        // A fresh launch has no bundle, so it opens on tab 0, Home.
        current = b?.getInt("tab") ?: 0
        buildNav()
        selectTab(current)

        // Passing false keeps the automatic check quiet: it shows nothing if there is no update or
        // if the check fails.
        checkUpdate(false)
        // The bundle is passed on so the audit is reopened only on a fresh launch, not after
        // recreation.
        resumeLastAudit(b)
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putInt("tab", current)
    }

    /** Create the nav bar cells once. */
    private fun buildNav() {
        val bar = findViewById<LinearLayout>(R.id.nav)
        val vertical = bar.orientation == LinearLayout.VERTICAL
        val titles = intArrayOf(R.string.nav_home, R.string.nav_audits, R.string.nav_settings)
        val glyphs = arrayOf("home", "list", "settings")
        // Each iteration captures its own i, so each cell's click listener selects its own tab.
        for (i in tags.indices) {
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                isClickable = true
                setOnClickListener { selectTab(i) }
            }
            val icon = IconView(this, glyphs[i]).also {
                cell.addView(it, LinearLayout.LayoutParams(Ui.dp(this, 26f), Ui.dp(this, 26f)))
            }
            val label = TextView(this).apply {
                text = getString(titles[i])
                textSize = 11f
                gravity = Gravity.CENTER
                setSingleLine()
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = Ui.dp(this@MainActivity, 2f) }
            }
            cell.addView(label)
            // A vertical bar stretches cells over its height; a horizontal one over its width.
            bar.addView(cell, if (vertical) {
                // Each cell has weight 1, so the three cells share the bar evenly. For example, a
                // horizontal bar 300px wide gives each cell 100px.
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            } else {
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            })

            // These are appended in loop order, so icons[i], labels[i] and cells[i] always match
            // tags[i].
            icons.add(icon)
            labels.add(label)
            cells.add(cell)
        }
    }

    /** Show exactly one tab. Fragments are hidden rather than removed, so each
     *  keeps its own state across switches. */
    fun selectTab(index: Int) {
        current = index
        val tx = fragmentManager.beginTransaction()
        for (i in tags.indices) {
            val tag = tags[i]
            // Looking the fragment up by tag finds fragments restored after recreation, so they
            // are reused rather than added twice.
            var f = fragmentManager.findFragmentByTag(tag)
            if (f == null) {
                f = when (i) {
                    0 -> HomeFragment()
                    1 -> AuditsFragment()
                    else -> SettingsFragment()
                }
                tx.add(R.id.content, f, tag)
            }
            // Every tab is shown or hidden in the same transaction, so exactly one is visible
            // after the commit.
            if (i == index) tx.show(f) else tx.hide(f)
        }
        // commitAllowingStateLoss lets the switch go through even after the state has been saved,
        // at the cost that this change may be missing from the saved state.
        tx.commitAllowingStateLoss()
        // The index must be 0 to 2; the title array here and the icons lookup below are indexed
        // directly.
        setTitle(getString(intArrayOf(R.string.nav_home, R.string.nav_audits, R.string.nav_settings)[index]))
        val accent = Ui.color(this, R.attr.vsAccent)
        val muted = Ui.color(this, R.attr.vsText2)
        for (i in tags.indices) {
            val active = i == index
            icons[i].color = if (active) accent else muted
            labels[i].setTextColor(if (active) accent else muted)
        }
    }

    /** On a fresh launch (not a rotation/resume), jump straight back into a
     *  still-open audit. */
    private fun resumeLastAudit(saved: Bundle?) {
        val audit = app.session.lastAudit
        if (saved != null) return
        // The lookup runs only for a MAIN intent with a stored audit id; 0 stands for no audit.
        if (intent?.action != Intent.ACTION_MAIN || audit == 0L) return
        async(
            {
                // This is false when the audit is missing, because a null status does not equal
                // "in_progress".
                app.store().audit(audit)?.status == "in_progress"
            },
            { open ->
                if (open) {
                    startActivity(Intent(this, AuditActivity::class.java)
                        .putExtra("audit_id", audit))
                } else {
                    // The stored id is cleared so later launches skip the lookup for a closed
                    // audit.
                    app.session.lastAudit = 0L
                }
            },
            { _ -> },
        )
    }

    override fun onResume() {
        super.onResume()
        // A sync is requested on every return to the foreground while signed in; 800L is passed as
        // is.
        if (app.session.isLoggedIn()) app.sync.request(800L)
    }

    // ── updates ──────────────────────────────────────────────────────────

    fun checkUpdate(manual: Boolean) {
        // With manual set, the user also gets a toast for "already latest" and for errors. Without
        // it, only an available update produces a dialog.
        async(
            { app.updater.check() },
            { info ->
                if (info != null) offerUpdate(info)
                else if (manual) Toast.makeText(this, R.string.update_latest, Toast.LENGTH_SHORT).show()
            },
            { e ->
                if (manual) Toast.makeText(this, describe(e), Toast.LENGTH_LONG).show()
            },
        )
    }

    private fun offerUpdate(info: UpdateInfo) {
        // The message is the required or available text with the version, plus the notes after a
        // blank line when present.
        val msg = (if (info.mandatory) getString(R.string.update_required, info.versionName)
        else getString(R.string.update_available, info.versionName)) +
                (info.notes?.let { "\n\n$it" } ?: "")
        // A mandatory update gives a dialog that cannot be cancelled and has no Later button, so
        // Update is the only choice offered.
        val builder = AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(!info.mandatory)
            .setPositiveButton(R.string.update_do) { _, _ -> downloadUpdate(info) }
        if (!info.mandatory) builder.setNegativeButton(R.string.update_later, null)
        builder.show()
    }

    private fun downloadUpdate(info: UpdateInfo) {
        // The dialog cannot be cancelled and is dismissed in both callbacks, so it stays up until
        // the download succeeds or fails.
        val progress = ProgressDialog(this).apply {
            setMessage(getString(R.string.update_downloading))
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100
            setCancelable(false)
            show()
        }
        async(
            {
                // The progress callback comes off the UI thread, as a percentage that matches max.
                app.updater.download(info) { p -> runOnUiThread { progress.progress = p } }
            },
            { apk ->
                progress.dismiss()
                // If installing is not allowed, the user is pointed to the security settings
                // instead of an install intent.
                if (app.updater.canInstall()) {
                    startActivity(app.updater.installIntent(apk))
                } else {
                    AlertDialog.Builder(this)
                        .setMessage(R.string.update_unknown_sources)
                        .setPositiveButton(R.string.update_settings) { _, _ ->
                            startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                        }
                        .setNegativeButton(R.string.no, null)
                        .show()
                }
            },
            { e ->
                progress.dismiss()
                Toast.makeText(this, describe(e), Toast.LENGTH_LONG).show()
            },
        )
    }

    // ── logout ───────────────────────────────────────────────────────────

    /** Warn about unsynced scans before signing out. */
    fun confirmLogout() {
        // With no store, the pending count is 0, so the plain confirm text is shown.
        async(
            { app.storeOrNull()?.pendingCount() ?: 0 },
            { pending ->
                AlertDialog.Builder(this)
                    .setMessage(if (pending > 0) getString(R.string.logout_pending, pending)
                    else getString(R.string.logout_confirm))
                    .setPositiveButton(R.string.yes) { _, _ -> logout() }
                    .setNegativeButton(R.string.no, null)
                    .show()
            },
            { _ -> },
        )
    }

    private fun logout() {
        // Any server error is swallowed inside the block, and both callbacks call goLogin, so the
        // local sign-out never depends on the server.
        async(
            { try { app.api.logout() } catch (err: Exception) {} },
            { goLogin() },
            { goLogin() },
        )
    }

    /**
     * A public wrapper around describe, so other classes can format errors the same way.
     */
    fun errorText(e: Throwable): String = describe(e)

    /** Return to the login screen without contacting the server. */
    fun logoutLocal() = goLogin()
}
