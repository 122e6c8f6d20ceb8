/*
 * Drives ItemActivity for items of audit 101 after signing in against the test ERP and loading
 * that audit into the local store. Each action on the screen is checked in two places: the values
 * kept in app.store(), and the operations queued for sending, read back with takePending. One test
 * covers a quantity item, with bad input, a discrepancy reason and clearing. The other covers an
 * item counted by its units: ticking one, adding a number by hand, and removing that number after
 * a confirmation dialog.
 */
package com.garderex.viccomscan.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import com.garderex.viccomscan.R
import com.garderex.viccomscan.ErpTest
import com.garderex.viccomscan.app
import com.garderex.viccomscan.dialogShown
import com.garderex.viccomscan.findText
import com.garderex.viccomscan.lastDialog
import com.garderex.viccomscan.signedIn
import com.garderex.viccomscan.start
import com.garderex.viccomscan.text
import com.garderex.viccomscan.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ItemTest : ErpTest() {
    /**
     * Opens the item screen with audit_id 101 and the given item_id. It returns only once the name
     * view has text, so callers never touch a screen whose item is still loading.
     */
    private fun open(itemId: Long): ItemActivity {
        val screen = start(ItemActivity::class.java, Intent(app, ItemActivity::class.java).putExtra("audit_id", 101L).putExtra("item_id", itemId))
        waitFor("the item") { text(screen, R.id.name).isNotEmpty() }
        return screen
    }

    private fun click(screen: ItemActivity, id: Int) = screen.findViewById<View>(id).performClick()

    @Test
    fun countReasonAndClear() {
        signedIn(erp)
        app.loader.load(app.store(), 101)
        val screen = open(1001)
        click(screen, R.id.plus)
        click(screen, R.id.plus)
        // Two plus taps should give "2" in the field before anything is saved.
        assertEquals("2", screen.findViewById<EditText>(R.id.qty).text.toString())
        click(screen, R.id.save)
        waitFor("the count") { text(screen, R.id.message) == screen.getString(R.string.item_saved) }
        assertEquals("2", app.store().item(1001)!!.countedQuantity)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.reason_box).visibility)

        // The quantity field is given text that is not a number. Save must then refuse it with
        // item_bad_qty. The message is read at once, without a wait.
        screen.findViewById<EditText>(R.id.qty).setText("два")
        click(screen, R.id.save)
        assertEquals(screen.getString(R.string.item_bad_qty), text(screen, R.id.message))

        // Selection 1 is expected to be stored as "accounting_error". The note's leading and
        // trailing spaces are expected to be trimmed, as the assertion below shows.
        screen.findViewById<Spinner>(R.id.reason).setSelection(1)
        screen.findViewById<EditText>(R.id.note).setText("  у сусідньому ряду ")
        click(screen, R.id.reason_save)
        waitFor("the saved reason") { text(screen, R.id.message) == screen.getString(R.string.item_saved) }
        assertEquals("accounting_error", app.store().item(1001)!!.reason)
        assertEquals("у сусідньому ряду", app.store().item(1001)!!.note)

        click(screen, R.id.clear)
        waitFor("the cleared count") { text(screen, R.id.qty).isEmpty() }
        assertNull(app.store().item(1001)!!.countedQuantity)
        // The plus taps and the refused save queue nothing. Only the good save, the reason save
        // and the clear each queue one op, in that order.
        assertEquals(listOf("count", "discrepancy", "count"), app.store().takePending(10, 101).map { it.type })
    }

    @Test
    fun identitiesTickAddAndRemoveAfterConfirming() {
        signedIn(erp)
        app.loader.load(app.store(), 101)
        val screen = open(1003)
        val list = screen.findViewById<LinearLayout>(R.id.ident_list)
        // Item 1003 is expected to list three units as checkboxes and to hide the count box.
        waitFor("the book units") { list.childCount == 3 }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.count_box).visibility)
        val unit = list.getChildAt(0) as CheckBox
        unit.performClick()
        // Ticking rebuilds the list, so the wait holds until child 0 is a new view. Reading the
        // old checkbox would give a stale state.
        waitFor("the rebuilt units") { list.getChildAt(0) !== unit }
        assertEquals(screen.getString(R.string.item_ident_status, 1, 3), text(screen, R.id.ident_status))

        screen.findViewById<EditText>(R.id.ident_input).setText("SN-DR-100")
        click(screen, R.id.ident_add)
        waitFor("the added number") { findText(list, "SN-DR-100") != null }
        assertEquals("", screen.findViewById<EditText>(R.id.ident_input).text.toString())
        // The hand-entered number is not one of the listed units. The count becomes 2: the one
        // ticked unit plus the added number.
        assertEquals("2", app.store().item(1003)!!.countedQuantity)

        findText(list, screen.getString(R.string.item_ident_remove))!!.performClick()
        waitFor("the confirmation") { dialogShown() }
        assertEquals(screen.getString(R.string.item_ident_remove_confirm, "SN-DR-100"), shadowOf(lastDialog()).message)
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the removal") { findText(list, "SN-DR-100") == null }
        assertNull(app.store().findPendingAdd(1003, "SN-DR-100"))
        // After the removal no pending add is left. Only the op from ticking the unit stays
        // queued.
        assertEquals(listOf("unit"), app.store().takePending(10, 101).map { it.type })
    }
}
