/*
 * Screen tests of AuditActivity and ProblemsActivity against ErpServer, each signing in afresh.
 * They cover the first open that downloads the snapshot, filtering and searching the list, and
 * scanner broadcasts that count, confirm units or queue unknown codes. They also cover menu sync,
 * completion and reopening, and conflicts and failures resolved by keep or discard. Expected texts
 * are built from the app's string resources.
 */
package com.garderex.viccomscan.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.garderex.viccomscan.R
import com.garderex.viccomscan.ErpTest
import com.garderex.viccomscan.app
import com.garderex.viccomscan.data.items
import com.garderex.viccomscan.data.newKey
import com.garderex.viccomscan.data.setCount
import com.garderex.viccomscan.dialogShown
import com.garderex.viccomscan.idleFor
import com.garderex.viccomscan.lastDialog
import com.garderex.viccomscan.openAudit
import com.garderex.viccomscan.scan
import com.garderex.viccomscan.signedIn
import com.garderex.viccomscan.start
import com.garderex.viccomscan.syncAll
import com.garderex.viccomscan.text
import com.garderex.viccomscan.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuditTest : ErpTest() {
    private fun rows(screen: AuditActivity) = screen.findViewById<ListView>(R.id.list).adapter.count

    @Test
    fun firstOpenDownloadsSnapshotThenFiltersSearchesAndRevalidates() {
        signedIn(erp)
        val screen = openAudit(101)
        assertEquals(6, rows(screen))
        assertEquals("ІНВ-0101", screen.title)
        assertEquals("Центральний склад · Інструменти · 2026-12-01", text(screen, R.id.info))
        assertEquals(screen.getString(R.string.audit_summary_fmt, 6, 0, 6, 0, 0), text(screen, R.id.summary))
        assertEquals(screen.getString(R.string.sync_ok), text(screen, R.id.sync_status))

        // Spinner position 3 is the discrepancies filter, and with none yet the list is empty and
        // shows items_empty.
        screen.findViewById<Spinner>(R.id.filter).setSelection(3)
        waitFor("the discrepancies filter") { rows(screen) == 0 && text(screen, R.id.state_text) == screen.getString(R.string.items_empty) }
        screen.findViewById<Spinner>(R.id.filter).setSelection(0)
        screen.findViewById<EditText>(R.id.search).setText("дриль")
        // The search is applied after a delay, so the looper is advanced 400 ms first. "дриль"
        // matches one item.
        idleFor(400)
        waitFor("the search") { rows(screen) == 1 }
        assertFalse(app.loader.load(app.store(), 101))
    }

    @Test
    fun scannerCountsConfirmsQueuesAndRefusesLockedAudit() {
        signedIn(erp)
        val screen = openAudit(101)
        // A bulk item's barcode adds one and shows the scan_hit line with the item's name and
        // quantities.
        scan("4820000000011")
        waitFor("the bulk count") { text(screen, R.id.scan) == screen.getString(R.string.scan_hit, "Молоток 500 г", "1", "12", "шт") }
        assertEquals("1", app.store().item(1001)!!.countedQuantity)

        // A serial of item 1003 confirms that book unit and opens the item screen with item_id
        // 1003.
        scan("SN-DR-002")
        waitFor("the item screen") { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(1003L, shadowOf(screen).nextStartedActivity.getLongExtra("item_id", 0))
        assertEquals(1, app.store().identities(1003).book.count { it.confirmed })

        // KEY-0001 matches nothing locally, so it is queued. After sync the screen reports the
        // server's match, and item 1004 is counted.
        scan("KEY-0001")
        waitFor("the queued code") { text(screen, R.id.scan) == screen.getString(R.string.scan_queued, "KEY-0001") }
        syncAll()
        waitFor("the server's answer") { text(screen, R.id.scan) == screen.getString(R.string.scan_server_found, "KEY-0001") }
        assertEquals("1", app.store().item(1004)!!.countedQuantity)

        // After completing locally, the next scan is refused and 1001's count stays at 1.
        app.store().setStatus(101, "completed")
        scan("4820000000011")
        waitFor("the refusal") { text(screen, R.id.scan) == screen.getString(R.string.audit_locked) }
        assertEquals("1", app.store().item(1001)!!.countedQuantity)
    }

    @Test
    fun menuSyncsThenCompletesWhenQueueIsEmptyAndReopens() {
        signedIn(erp)
        val screen = openAudit(102)
        // One unsent scan makes Complete (menu item 2) refuse until the queue is synced.
        app.counting().scan(102, "4820000000059")
        shadowOf(screen).clickMenuItem(2)
        waitFor("the refusal") { text(screen, R.id.scan) == screen.getString(R.string.complete_sync_first) }

        // Menu item 1 syncs, and the summary then reflects the sent scan.
        shadowOf(screen).clickMenuItem(1)
        waitFor("the menu's sync") { screen.findViewById<View>(R.id.loading).visibility == View.GONE && text(screen, R.id.summary) == screen.getString(R.string.audit_summary_fmt, 2, 1, 1, 1, 0) }
        assertEquals(0, app.store().pendingCount(102))
        shadowOf(screen).clickMenuItem(2)
        waitFor("the confirmation") { dialogShown() }
        assertEquals(screen.getString(R.string.complete_confirm, 1), shadowOf(lastDialog()).message)
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the completion") { text(screen, R.id.scan) == screen.getString(R.string.complete_done) }
        assertEquals("completed", app.store().audit(102)!!.status)
        // Completion reaches both the local store and the server.
        assertEquals("completed", app.api.audit(102).audit.status)

        // Runs any pending main-looper work before reopening through menu item 3.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(screen).clickMenuItem(3)
        waitFor("the confirmation") { dialogShown() && shadowOf(lastDialog()).message == screen.getString(R.string.reopen_confirm) }
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the reopening") { text(screen, R.id.scan) == screen.getString(R.string.reopen_done) }
        assertEquals("in_progress", app.store().audit(102)!!.status)
    }

    @Test
    fun problemsListConflictsAndFailuresWithDiscardAndKeepMine() {
        signedIn(erp)
        app.loader.load(app.store(), 101)
        app.loader.load(app.store(), 102)
        val counting = app.counting()
        // The API then writes 7 to 1001 and 1 to 2002 on the server, so both local edits come back
        // as stale. The setUnit on unit 999 is kept as a problem too. Audit 101 ends with two
        // problems and audit 102 with one.
        counting.setCount(app.store().item(1001)!!, "5")
        counting.setUnit(app.store().item(1003)!!, 999, true)
        counting.setCount(app.store().item(2002)!!, "4")
        app.api.setCount(101, 1001, "7", null, newKey())
        app.api.setCount(102, 2002, "1", null, newKey())
        syncAll()
        assertEquals(2, app.store().problemCount(101))
        // Sync stores the server's 7 locally, while the unsent 5 is kept as a conflict.
        assertEquals("7", app.store().item(1001)!!.countedQuantity)

        val audit = start(ProblemsActivity::class.java, Intent(app, ProblemsActivity::class.java).putExtra("audit_id", 101L))
        waitFor("the audit's problems") { audit.findViewById<ListView>(R.id.list).adapter.count == 2 }
        val main = start(MainActivity::class.java)
        // The home tile opens ProblemsActivity without an audit id, and it lists the problems of
        // every audit.
        main.fragmentManager.findFragmentByTag("home").view!!.findViewById<View>(R.id.tile_problems).performClick()
        val screen = start(ProblemsActivity::class.java, shadowOf(main).nextStartedActivity)
        val list = screen.findViewById<ListView>(R.id.list)
        waitFor("every audit's problems") { list.adapter.count == 3 }
        val conflict = list.adapter.getView(0, null, list)
        assertEquals("Молоток 500 г", (conflict.findViewById<View>(R.id.title) as TextView).text)
        assertEquals(screen.getString(R.string.op_count, "5"), (conflict.findViewById<View>(R.id.what) as TextView).text)
        assertTrue((conflict.findViewById<View>(R.id.why) as TextView).text.startsWith("stale_value"))
        // The second row, not a stale_value conflict, has no keep button.
        assertEquals(View.GONE, list.adapter.getView(1, null, list).findViewById<View>(R.id.keep).visibility)

        // Keeping mine requeues the 5. The final sync sends it, and the server then reports 5 for
        // HM-500.
        conflict.findViewById<View>(R.id.keep).performClick()
        waitFor("keep mine") { list.adapter.count == 2 }
        list.adapter.getView(0, null, list).findViewById<View>(R.id.discard).performClick()
        waitFor("the discard") { list.adapter.count == 1 }
        list.adapter.getView(0, null, list).findViewById<View>(R.id.discard).performClick()
        waitFor("the last discard") { list.adapter.count == 0 && screen.findViewById<View>(R.id.empty).isShown }
        syncAll()
        assertEquals("5", app.api.items(101, 1, "all", "HM-500").items.single().countedQuantity)
        assertEquals(0, app.store().problemCount(0))
    }
}
