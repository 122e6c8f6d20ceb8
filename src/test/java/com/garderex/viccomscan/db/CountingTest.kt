package com.garderex.viccomscan.db

import org.robolectric.RuntimeEnvironment
import com.garderex.viccomscan.data.Audit
import com.garderex.viccomscan.data.AuditItem
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountingTest {
    @Test
    fun scanCountsBulkItemByArticle() {
        val store = Store(RuntimeEnvironment.getApplication(), "t.db")
        val audit = Audit(1, "A-1", "in_progress", null, null, null, null, null, null, null)
        val item = AuditItem.from(JSONObject("""{"id":7,"product":{"id":70,"name":"Box","article":"ART-7","barcode":"482"},
            "tracking_mode":"bulk","book_quantity":"2"}"""))
        store.replaceSnapshot(audit, null, listOf(Store.SnapItem(item, emptyList(), emptyList())))
        val outcome = Counting(store) {}.scan(1, "art-7")
        assertEquals("1", outcome.item?.countedQuantity)
        assertEquals(1, store.pendingCount(1))
    }
}
