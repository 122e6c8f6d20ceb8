/*
 * Checks the path from the local queue to the server and back. The first test sends mixed ops to
 * ErpServer, then verifies the server's counts and the refreshed local identities. The second test
 * feeds scripted batch results from a MockWebServer over test TLS. It checks how each result
 * status is stored and that a 429 reply pauses later sends.
 */
package com.garderex.viccomscan.db

import com.garderex.viccomscan.app
import com.garderex.viccomscan.data.Audit
import com.garderex.viccomscan.data.AuditItem
import com.garderex.viccomscan.data.Diag
import com.garderex.viccomscan.data.LoginResult
import com.garderex.viccomscan.data.User
import com.garderex.viccomscan.data.items
import com.garderex.viccomscan.idleFor
import com.garderex.viccomscan.signedIn
import com.garderex.viccomscan.stubs.AndroidKeyStoreStub
import com.garderex.viccomscan.stubs.ErpServer
import com.garderex.viccomscan.stubs.StubTls
import com.garderex.viccomscan.waitFor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @Test
    fun queuedOpsAreSentAppliedAndTouchedItemsRefreshed() {
        val erp = ErpServer().apply { start() }
        try {
            signedIn(erp)
            val store = app.store()
            app.loader.load(store, 101)
            val counting = app.counting()
            counting.scan(101, "4820000000011")
            counting.scan(101, "hm-500")
            counting.setCount(store.item(1002)!!, "30")
            counting.addIdentity(store.item(1003)!!, "SN-DR-003")
            // Advances the main looper past the sync request's wait so the queued ops are actually
            // sent.
            idleFor(1300)
            waitFor("the queue to drain") { store.pendingCount() == 0 && app.session.lastSync > 0 }

            val server = app.api.items(101, 1, "all", "").items.associateBy { it.id }
            // The two scans of 1001, by barcode and by lower-case article, give 2 on the server.
            assertEquals("2", server[1001]!!.countedQuantity)
            assertEquals("30", server[1002]!!.countedQuantity)
            assertEquals("1", server[1003]!!.countedQuantity)
            // The added SN-DR-003 appears as a confirmed book unit once touched items are
            // refreshed.
            assertEquals(listOf("SN-DR-003"), store.identities(1003).book.filter { it.confirmed }.map { it.label })
            assertEquals(0, store.problemCount(0))
        } finally {
            erp.stop()
        }
    }

    private fun item(id: Long) = AuditItem.from(JSONObject().put("id", id)
        .put("product", JSONObject().put("id", id).put("name", "P$id")).put("book_quantity", "1"))

    @Test
    fun resultStatesAndRateLimitPause() {
        val mock = MockWebServer().apply { useHttps(StubTls.context().socketFactory, false); start() }
        try {
            AndroidKeyStoreStub.install()
            app.session.server = "https://localhost:${mock.port}"
            // Saves a login result directly, skipping the OTP exchange.
            app.session.save(LoginResult("t", null, User(1, "U", null, null, listOf("api-access", "access-page-stock_inventory"))))
            val store = app.store()
            store.replaceSnapshot(Audit(1, "A-1", "in_progress", null, null, null, null, null, null, null), null,
                (11L..13L).map { Store.SnapItem(item(it), emptyList(), emptyList()) })
            val counting = app.counting()
            counting.setCount(store.item(11)!!, "1")
            counting.setCount(store.item(12)!!, "2")
            counting.setReason(store.item(13)!!, "other", null)
            counting.scan(1, "unknown")
            // Reads the four queued ops in order to build results keyed by their op ids, then puts
            // them back so sync sends them.
            val ops = store.takePending(10, 1).also { store.requeueSending() }
            fun result(op: Op, status: String, code: String? = null, http: Int = 0) = JSONObject().put("op_id", op.opId)
                .put("status", status).put("code", code ?: JSONObject.NULL).put("detail", code ?: JSONObject.NULL).put("http_status", http)
            // applied drops the op. stale_value 409 becomes a conflict and validation_error 422 a
            // failure, both kept as problems. server_error 503 leaves the op pending for another
            // try.
            mock.enqueue(MockResponse().setBody(JSONObject().put("results", JSONArray(listOf(
                result(ops[0], "applied"), result(ops[1], "rejected", "stale_value", 409),
                result(ops[2], "rejected", "server_error", 503), result(ops[3], "rejected", "validation_error", 422))))
                .put("audit", JSONObject().put("status", "in_progress")).put("touched_items", JSONArray()).toString()))
            // The next request gets 429 with Retry-After 30.
            mock.enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "30")
                .setBody("""{"code":"too_many_requests","detail":"slow down"}"""))

            app.sync.now()
            waitFor("the results") { store.problemCount(1) == 2 && app.session.lastSync > 0 }
            assertNull(store.op(ops[0].seq))
            assertEquals(listOf("conflict", "failed"), store.problems(1).map { it.state })
            assertEquals(listOf(ops[2].opId), store.takePending(10, 1).map { it.opId }.also { store.requeueSending() })

            app.sync.now()
            waitFor("the 429") { Diag.tail(5).contains("відповідь 429") }
            // This sync falls inside the 30-second pause, so the server still sees only two
            // requests and the 503 op stays pending without becoming a problem.
            app.sync.now()
            Thread.sleep(300)
            assertEquals(2, mock.requestCount)
            assertEquals(1, store.pendingCount(1))
            assertTrue(store.problems(1).none { it.opId == ops[2].opId })
        } finally {
            mock.shutdown()
        }
    }
}
