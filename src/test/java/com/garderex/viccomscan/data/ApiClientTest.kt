/*
 * Exercises app.api calls directly against ErpServer, with no screen involved: the profile, paged
 * audit and item lists, counting operations and audit status changes. The calls run in one
 * sequence on shared server data, so later assertions depend on earlier writes. For example, the
 * add, unit toggle and remove on item 1003 move its counted quantity from 1 to 2 and back to 1,
 * and completing audit 101 locks it until it is reopened.
 */
package com.garderex.viccomscan.data

import com.garderex.viccomscan.ErpTest
import com.garderex.viccomscan.app
import com.garderex.viccomscan.signedIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest : ErpTest() {
    /**
     * Passes only if the call throws ApiException with exactly this code. A call that returns
     * normally fails through error(), whose IllegalStateException is not caught here.
     */
    private fun refused(code: String, call: () -> Unit) {
        try { call(); error("expected $code") } catch (e: ApiException) { assertEquals(code, e.code) }
    }

    @Test
    fun callsNoScreenMakes() {
        signedIn(erp)
        val api = app.api
        assertEquals(7L, api.me().id)
        assertTrue(api.me().canUseInventory)
        val detail = api.audit(101)
        assertEquals("ІНВ-0101", detail.audit.number)
        assertEquals(Summary(6, 0, 6, 0, 0, 0), detail.summary)

        // Page 2 at two per page of six audits gives ids 104 and 103, so audits come in descending
        // id order, with lastPage 3.
        val page = api.audits(2, 2)
        assertEquals(listOf(104L, 103L), page.items.map { it.id })
        assertEquals(listOf(2, 3, 6), listOf(page.currentPage, page.lastPage, page.total))
        val items = api.items(101, 2, "all", "", perPage = 4)
        assertEquals(listOf(1005L, 1006L), items.items.map { it.id })
        assertEquals(2, items.lastPage)
        assertEquals(1002L, api.refreshItem(101, items.items[1].copy(id = 1002, product = items.items[1].product.copy(id = 502, name = "Викрутка PH2")))!!.id)

        val key = newKey()
        val counted = api.setCount(101, 1001, "3", null, key)
        assertEquals(listOf("3", "-9"), listOf(counted.countedQuantity, counted.difference))
        assertTrue(counted.hasDiscrepancy)
        // Repeating the same key returns the same result, while a second change under a new key is
        // refused with stale_value.
        assertEquals(counted, api.setCount(101, 1001, "3", null, key))
        refused("stale_value") { api.setCount(101, 1001, "4", null, newKey()) }
        assertEquals("other", api.setDiscrepancy(101, 1001, "other", "n", newKey()).reason)

        assertEquals("1", api.scan(101, "4820000000028", newKey()).item!!.countedQuantity)
        assertFalse(api.scan(101, "nothing", newKey()).matched)
        assertEquals("1", api.addIdentity(101, 1003, "SN-X", newKey()).countedQuantity)
        assertEquals(listOf(NewIdentity(0, "SN-X")), api.identities(101, 1003).added)
        assertEquals("2", api.setUnit(101, 1003, 10031, true, newKey()).countedQuantity)
        // Removal names an added entry by index and label, and index 0 with a label it does not
        // hold is refused.
        refused("stale_value") { api.removeIdentity(101, 1003, 0, "SN-Y", newKey()) }
        assertEquals("1", api.removeIdentity(101, 1003, 0, "SN-X", newKey()).countedQuantity)

        assertEquals("completed", api.completeAudit(101, newKey()))
        refused("audit_locked") { api.setCount(101, 1002, "1", null, newKey()) }
        refused("invalid_status") { api.completeAudit(101, newKey()) }
        assertEquals("in_progress", api.reopenAudit(101, newKey()))
    }
}
