/*
 * Drives Counting over a local Store with no network. The fixture builds audit 1 with bulk item 7
 * (book 2) and serial item 8 (book units SN1 and SN2 plus one added entry OLD at index 0). The
 * tests cover matching scans, merging of edits into one pending op, identity edits that move the
 * counted quantity, and refusals while an op is being sent or the audit is completed.
 */
package com.garderex.viccomscan.db

import com.garderex.viccomscan.data.Audit
import com.garderex.viccomscan.data.AuditItem
import com.garderex.viccomscan.data.BookIdentity
import com.garderex.viccomscan.data.NewIdentity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CountingTest {
    private val store = Store(RuntimeEnvironment.getApplication(), "t.db")
    private var requests = 0
    private val counting = Counting(store) { requests++ }

    init {
        // The barcode is "48" plus the id, so item 7 scans as 487 and has article ART-7.
        fun item(id: Long, mode: String, book: String) = AuditItem.from(JSONObject("""{"id":$id,"product":{"id":${id * 10},
            "name":"P$id","article":"ART-$id","barcode":"48$id"},"tracking_mode":"$mode","book_quantity":"$book"}"""))
        store.replaceSnapshot(Audit(1, "A-1", "in_progress", null, null, null, null, null, null, null), null, listOf(
            Store.SnapItem(item(7, "bulk", "2"), emptyList(), emptyList()),
            Store.SnapItem(item(8, "serial", "3"), listOf(BookIdentity(81, "SN1", false), BookIdentity(82, "SN2", false)),
                listOf(NewIdentity(0, "OLD")))))
    }

    @After fun close() = store.close()

    /**
     * Takes pending ops and requeues them at once, so the queue can be inspected without leaving
     * ops marked as sending.
     */
    private fun payloads() = store.takePending(50, 1).also { store.requeueSending() }.map { it.type to it.payload.toString() }

    @Test
    fun scanCountsBulkItemByBarcodeOrArticleAndQueuesUnknownCodes() {
        assertEquals("1", counting.scan(1, "487").item?.countedQuantity)
        val twice = counting.scan(1, " art-7 ").item!!
        assertEquals(listOf("2", "0"), listOf(twice.countedQuantity, twice.difference))
        assertFalse(twice.hasDiscrepancy)
        assertTrue(counting.scan(1, "999").queued)
        assertEquals(3, store.pendingCount(1))
        assertEquals(3, requests)
    }

    @Test
    fun editsMergeIntoThePendingOpAndKeepTheFirstExpectation() {
        counting.setCount(store.item(7)!!, "3")
        // Both edits merge into one count op holding the last value 5. expected_counted_quantity
        // keeps the null seen before the first edit, and the difference is 5−2 = 3.
        val merged = counting.setCount(store.item(7)!!, "5")
        assertEquals(listOf("5", "3"), listOf(merged.countedQuantity, merged.difference))
        assertEquals(listOf("count" to """{"item_id":7,"quantity":"5","expected_counted_quantity":null}"""), payloads())

        store.takePending(50, 1)
        counting.setCount(store.item(7)!!, null)
        val op = store.lastOpForItem(7)!!
        assertEquals("5", op.payload.getString("expected_counted_quantity"))
        assertTrue(op.payload.isNull("quantity"))
        assertFalse(store.item(7)!!.isChecked)

        counting.setReason(store.item(7)!!, "other", "a")
        counting.setReason(store.item(7)!!, "misplacement", null)
        assertEquals("""{"item_id":7,"reason":"misplacement","note":null}""", store.lastOpForItem(7)!!.payload.toString())
    }

    @Test
    fun identityRefsCountsAndLocks() {
        // OLD plus NEW gives count 2, and the new local entry gets index -1.
        val added = counting.addIdentity(store.item(8)!!, "NEW")
        assertEquals("2", added.countedQuantity)
        assertEquals(listOf(NewIdentity(0, "OLD"), NewIdentity(-1, "NEW")), store.identities(8).added)
        assertEquals(added, counting.addIdentity(added, "NEW"))
        // A label matching book unit SN1 raises the count to 3 rather than adding a new entry.
        assertEquals("3", counting.addIdentity(added, "SN1").countedQuantity)

        counting.removeIdentity(added, -1, "NEW")
        counting.removeIdentity(added, 0, "OLD")
        assertEquals("1", store.item(8)!!.countedQuantity)
        assertEquals(listOf("add_identity", "remove_identity"), payloads().map { it.first })
        assertEquals(0, store.lastOpForItem(8)!!.payload.getInt("index"))

        counting.addIdentity(added, "NEW2")
        store.takePending(50, 1)
        // Once its add op is taken for sending, the entry can't be removed, and Counting throws
        // IllegalStateException("busy").
        try { counting.removeIdentity(added, -1, "NEW2"); error("removed while sending") } catch (e: IllegalStateException) { assertEquals("busy", e.message) }

        assertEquals(8L, counting.scan(1, "SN2").item!!.id)
        assertTrue(store.identities(8).book.all { it.confirmed })
        // After a local status change to completed, scanning throws AuditLockedException.
        store.setStatus(1, "completed")
        try { counting.scan(1, "487"); error("counted into a locked audit") } catch (_: AuditLockedException) {}
    }
}
