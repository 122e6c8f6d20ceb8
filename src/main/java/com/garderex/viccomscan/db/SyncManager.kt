package com.garderex.viccomscan.db

import android.os.Handler
import android.os.Looper
import com.garderex.viccomscan.App
import com.garderex.viccomscan.data.ApiException
import com.garderex.viccomscan.data.AuditItem
import com.garderex.viccomscan.data.Diag
import com.garderex.viccomscan.data.NetworkException
import com.garderex.viccomscan.data.identities
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Черга синхронізації. Один потік-воркер і щонайменше MIN_GAP мс між пакетами;
 * після 429 — пауза до blockedUntil. Події для слухачів виносяться на головний потік.
 */
class SyncManager(private val app: App) {

    // Події для UI. matched/itemId — результат скану для фідбеку.
    class Event(
        val auditId: Long,
        val kind: String,              // changed | scan_result
        val input: String? = null,
        val matched: Boolean = false,
        val itemId: Long? = null,
    )
    interface Listener { fun onSyncEvent(e: Event) }

    /**
     * One worker thread serialises every flush, so now() and request() never run two flushes at
     * once.
     */
    private val exec = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Listener>()

    // Після 429 запити не шлемо до цього моменту.
    @Volatile private var blockedUntil = 0L
    /**
     * Read and written only inside flush on the worker thread, so it needs no volatile.
     */
    private var lastBatch = 0L

    @Volatile private var scheduled = false

    fun addListener(l: Listener) { listeners.add(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    /**
     * Listeners always run on the main thread. The copy-on-write list lets a listener remove
     * itself during dispatch.
     */
    private fun emit(e: Event) { main.post { listeners.forEach { it.onSyncEvent(e) } } }

    /** Відкладений flush; поки він запланований, повторні виклики нічого не додають. */
    fun request(delayMs: Long = 1200) {
        if (scheduled) return
        scheduled = true
        main.postDelayed({
            // Cleared before the flush is queued, so a request made during that flush schedules a
            // new one.
            scheduled = false
            exec.execute { flush() }
        }, delayMs)
    }

    /** Надіслати все одразу. */
    fun now() { exec.execute { flush() } }

    private fun flush() {
        val store = app.storeOrNull() ?: return
        val wait = blockedUntil - System.currentTimeMillis()
        // Retries 300 ms after the block ends. For example, with 15000 ms left the retry comes in
        // 15300 ms.
        if (wait > 0) { request(wait + 300); return }

        // Op'и, що лишились у "sending", — назад у "pending".
        store.requeueSending()

        var keepGoing = true
        for (auditId in store.auditsWithPending()) {
            // A 429 pauses every audit's batches, not only the one that got it.
            if (blockedUntil > System.currentTimeMillis()) break
            while (true) {
                val batch = store.takePending(100, auditId)
                if (batch.isEmpty()) break
                // Щонайменше MIN_GAP мс між пакетами.
                val gap = MIN_GAP - (System.currentTimeMillis() - lastBatch)
                // For example, if the last batch went 1000 ms ago, this sleeps 2200 ms on the
                // worker thread.
                if (gap > 0) Thread.sleep(gap)
                lastBatch = System.currentTimeMillis()
                // A failure ends only this audit's loop; later audits are still sent unless a 429
                // paused sending.
                if (!send(store, auditId, batch)) { keepGoing = false; break }
            }
        }
        // Якщо якийсь пакет не пройшов — повтор через 15 с.
        if (!keepGoing) request(15_000)
    }

    /** true — пакет оброблено; false — частина op'ів лишилась у "pending" для повтору. */
    private fun send(store: Store, auditId: Long, ops: List<Op>): Boolean {
        val opsJson = JSONArray()
        for (op in ops) {
            opsJson.put(JSONObject()
                .put("op_id", op.opId).put("type", op.type)
                .put("payload", op.payload).put("occurred_at", op.occurredAt))
        }
        val resp: JSONObject
        try {
            resp = app.api.sync(auditId, opsJson)
        } catch (e: NetworkException) {
            Diag.log("SYNC", "audit=$auditId ops=${ops.size} мережа: ${e.javaClass.simpleName}")
            ops.forEach { store.setOpState(it.seq, "pending") }
            return false   // зв'язку нема
        } catch (e: ApiException) {
            Diag.log("SYNC", "audit=$auditId ops=${ops.size} відповідь ${e.status} ${e.code}")
            if (e.status == 429) {
                // Пауза: Retry-After (типово 20 с), не менше 5 с.
                blockedUntil = System.currentTimeMillis() + maxOf(e.retryAfter ?: 20, 5) * 1000L
            }
            // 429, 5xx і 401 — op'и лишаються "pending" для повтору;
            // інша відмова — "failed".
            val unauthorized = e.isUnauthorized
            // 401 is retried like 429 and 5xx instead of failing the ops.
            val retryable = e.status == 429 || e.status >= 500 || unauthorized
            if (!retryable) {
                ops.forEach { store.setOpState(it.seq, "failed", e.code, e.message) }
                emit(Event(auditId, "changed"))
            } else {
                ops.forEach { store.setOpState(it.seq, "pending") }
            }
            // A permanent rejection returns true so the loop moves on to the next batch.
            return !retryable   // незворотна відмова — пакет оброблено
        }

        // Статус аудиту з відповіді сервера.
        resp.optJSONObject("audit")?.let {
            // An empty status counts as absent.
            val s = it.optString("status").ifEmpty { null }
            if (s != null) store.setStatus(auditId, s)
        }

        // Розкладаємо результати по op_id.
        val results = resp.optJSONArray("results") ?: JSONArray()
        val byId = HashMap<String, JSONObject>()
        for (i in 0 until results.length()) {
            val r = results.getJSONObject(i)
            // With duplicate op_id values the last result wins.
            byId[r.optString("op_id")] = r
        }
        var anyPending = false
        var applied = 0
        var rejected = 0         // відмови конкретних op
        for (op in ops) {
            val r = byId[op.opId]
            when {
                // An op with no result stays pending and makes this batch report false.
                r == null -> { store.setOpState(op.seq, "pending"); anyPending = true }
                r.optString("status") == "applied" -> {
                    store.deleteOp(op.seq)
                    applied++
                    // Для скану без позиції несемо слухачам результат (збіг і item_id).
                    if (op.type == "scan" && op.itemId == null) {
                        val matched = r.optBoolean("matched")
                        // The isNull check yields null rather than 0 when item_id is JSON null.
                        val itemId = if (r.isNull("item_id")) null else r.optLong("item_id")
                        emit(Event(auditId, "scan_result", op.payload.optString("input"), matched, itemId))
                    }
                }
                else -> {
                    // The isNull checks keep a JSON null from turning into the text "null".
                    val code = if (r.isNull("code")) null else r.optString("code")
                    val detail = if (r.isNull("detail")) null else r.optString("detail")
                    // A missing http_status gives 0, which does not count as transient.
                    val http = r.optInt("http_status")
                    rejected++
                    // Кожну відмову пишемо в лог.
                    Diag.log("OP", "type=${op.type} audit=$auditId http=$http code=$code")
                    // 5xx і тимчасові коди — лишаємо "pending"; stale_value — конфлікт;
                    // решта — "failed".
                    val transient = http >= 500 || code == "request_in_progress" || code == "server_error"
                    when {
                        transient -> { store.setOpState(op.seq, "pending"); anyPending = true }
                        code == "stale_value" -> store.setOpState(op.seq, "conflict", code, detail)
                        else -> store.setOpState(op.seq, "failed", code, detail)
                    }
                }
            }
        }

        // Оновлюємо позиції з touched_items, крім тих, що мають невідіслані op'и.
        val touched = resp.optJSONArray("touched_items") ?: JSONArray()
        val serialized = ArrayList<AuditItem>()
        for (i in 0 until touched.length()) {
            val item = AuditItem.from(touched.getJSONObject(i))
            // Skipped so the server copy does not overwrite local changes that are not yet sent.
            if (store.itemHasPending(item.id)) continue
            store.replaceItem(auditId, item)
            if (item.isSerialized) serialized.add(item)
        }
        // Для серійних позицій підтягуємо identities; помилки ігноруємо.
        for (item in serialized) {
            try {
                // One request per serialized item runs in sequence on the worker thread.
                val ids = app.api.identities(auditId, item.id)
                store.replaceIdentities(item.id, ids.book, ids.added)
            } catch (e: Exception) { }
        }

        Diag.log("SYNC", "audit=$auditId ops=${ops.size} застосовано=$applied відхилено=$rejected")
        app.session.lastSync = System.currentTimeMillis()
        emit(Event(auditId, "changed"))
        // False if any op stays pending; flush then stops this audit and retries in 15 s.
        return !anyPending
    }

    private companion object {
        const val MIN_GAP = 3200L
    }
}
