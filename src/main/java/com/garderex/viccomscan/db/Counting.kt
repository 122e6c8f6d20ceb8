package com.garderex.viccomscan.db

import com.garderex.viccomscan.data.AuditItem
import com.garderex.viccomscan.data.Qty
import com.garderex.viccomscan.data.newKey
import org.json.JSONObject
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Локальна логіка підрахунку: кожна дія змінює позицію в сховищі
// і пише рядок у журнал операцій (outbox) як pending.
class Counting(private val store: Store, private val enqueued: () -> Unit) {

    /**
     * A new formatter per call, because SimpleDateFormat is not thread-safe. With the zone pinned
     * to UTC, the literal 'Z' is true.
     */
    private fun now(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /**
     * Ревізію можна змінювати лише в статусі `in_progress`.
     * Кожна публічна мутуюча дія викликає це одразу на вході.
     */
    private fun requireOpen(auditId: Long) {
        // A missing audit (null) also throws, since null is never "in_progress".
        if (store.audit(auditId)?.status != "in_progress") throw AuditLockedException()
    }

    /** кожна дія → рядок у outbox як pending, після чого викликається [enqueued] */
    private fun push(auditId: Long, type: String, itemId: Long?, payload: JSONObject) {
        // Each op gets a fresh opId from newKey().
        store.enqueue(Op(seq = 0, auditId = auditId, opId = newKey(), type = type,
            payload = payload, occurredAt = now(),
            itemId = itemId, state = "pending", code = null, detail = null))
        enqueued()
    }

    /** Різниця «факт − книга» як рядок [Qty] та ознака розбіжності.
     * Якщо факт не розбирається — ("0", false); нерозібрана книга вважається нулем. */
    private fun diff(counted: String?, book: String?): Pair<String, Boolean> {
        // Example: counted 5, book 3 gives difference 2 and a warning. Equal values give no
        // warning.
        val c = Qty.parse(counted) ?: return "0" to false
        val b = Qty.parse(book) ?: BigDecimal.ZERO
        val d = c.subtract(b)
        return Qty.format(d) to (d.signum() != 0)
    }

    /**
     * Throws if the item row is gone. Callers expect it to exist after their update.
     */
    private fun fresh(id: Long): AuditItem = store.item(id)!!

    // ── серійна позиція: кількість деривується з ідентичностей ───────────────
    // «кількість = підтверджені з книги + додані»
    private fun recountSerialized(item: AuditItem) {
        val identities = store.identities(item.id)
        val book = identities.book
        val added = identities.added
        // Example: 4 book units with 3 confirmed, plus 1 added, gives counted 4.
        val confirmedBook = book.count { it.confirmed }
        val counted = confirmedBook + added.size
        val (diffStr, hasWarn) = diff(counted.toString(), item.bookQuantity)
        store.updateItem(item.id, counted.toString(), diffStr, true, hasWarn)
        store.setIdentityCounts(item.id, book.size, counted)
    }

    // ── СКАН ────────────────────────────────────────────────────────────────
    @Synchronized
    fun scan(auditId: Long, input: String): ScanOutcome {
        requireOpen(auditId)
        // requireOpen runs first, so a locked audit throws even for blank input. Blank input logs
        // nothing.
        val code = input.trim(); if (code.isEmpty()) return ScanOutcome(null, false)

        // 1) бар-код або артикул позиції → для bulk-позиції +1 до факту
        store.findByBarcodeOrArticle(auditId, code)?.let { item ->
            if (item.trackingMode != "bulk") return ScanOutcome(item, false)
            // A missing or unparsable count is taken as 0, so the first scan gives 1.
            val counted = ((Qty.parse(item.countedQuantity) ?: BigDecimal.ZERO)
                .add(BigDecimal.ONE)).let(Qty::format)
            val (diffStr, warn) = diff(counted, item.bookQuantity)
            store.updateItem(item.id, counted, diffStr, true, warn)
            push(auditId, "scan", item.id, JSONObject().put("input", code))
            return ScanOutcome(fresh(item.id), false)
        }
        // 2) серійний номер → точна ідентичність у списку книги
        store.findBySerial(auditId, code)?.let { (item, unit) ->
            if (!unit.confirmed) {
                store.setBookConfirmed(item.id, unit.id, true)
                recountSerialized(item)
                push(auditId, "add_identity", item.id,
                    JSONObject().put("item_id", item.id).put("input", code))
            }
            return ScanOutcome(fresh(item.id), false)
        }
        // 3) невідомий код: лише запис у журнал
        push(auditId, "scan", null, JSONObject().put("input", code))
        // queued is true only on this unknown-code path.
        return ScanOutcome(null, true)
    }

    // ── ПІДРАХУНОК, примітка та причина ─────────────────────────────────────
    // кількість null = поле кількості очищено
    @Synchronized
    fun setCount(item: AuditItem, quantity: String?): AuditItem {
        requireOpen(auditIdOf(item))
        val auditId = auditIdOf(item)
        val (diffStr, warn) = diff(quantity, item.bookQuantity)
        val prevCounted = item.countedQuantity
        // A null quantity clears the value and marks the item as not counted.
        store.updateItem(item.id, quantity, diffStr, quantity != null, warn)
        // повторні зміни кількості до її відправки
        // → об'єднуємо в ОДИН pending-op
        val tail = store.lastOpForItem(item.id)
        // Merge only into the item's latest op, and only while it is a pending "count". Its
        // expected_counted_quantity stays as it was before the first unsent edit.
        if (tail != null && tail.type == "count" && tail.state == "pending") {
            store.updatePayload(tail.seq, tail.payload.put("quantity", quantity ?: JSONObject.NULL))
            enqueued()
        } else push(auditId, "count", item.id, JSONObject()
            .put("item_id", item.id).put("quantity", quantity ?: JSONObject.NULL)
            // знімок значення ДО правки
            .put("expected_counted_quantity", prevCounted ?: JSONObject.NULL))
        return fresh(item.id)
    }

    // причина розбіжності та примітка до позиції
    @Synchronized
    fun setReason(item: AuditItem, reason: String?, note: String?): AuditItem {
        val auditId = auditIdOf(item)
        requireOpen(auditId)
        store.updateReason(item.id, reason, note)
        val tail = store.lastOpForItem(item.id)
        val payload = JSONObject().put("item_id", item.id)
            .put("reason", reason ?: JSONObject.NULL)
            .put("note", note ?: JSONObject.NULL)
        // об'єднання як і в setCount: pending-op замінює свій payload
        if (tail != null && tail.type == "discrepancy" && tail.state == "pending") {
            // Unlike count, the whole payload is replaced.
            store.updatePayload(tail.seq, payload)
            enqueued()
        } else push(auditId, "discrepancy", item.id, payload)
        return fresh(item.id)
    }

    // ── ДОДАТИ ІДЕНТИЧНІСТЬ ─────────────────────────────────────────────────
    @Synchronized
    fun addIdentity(item: AuditItem, input: String): AuditItem {
        val auditId = auditIdOf(item)
        requireOpen(auditId)
        val code = input.trim(); if (code.isEmpty()) return item
        if (item.trackingMode == "serial") {
            val identities = store.identities(item.id)
            val book = identities.book
            val added = identities.added
            book.find { it.label == code }?.let {
                // Duplicates return early, with no recount and no op.
                if (it.confirmed) return item          // вже підтверджений — дубль
                store.setBookConfirmed(item.id, it.id, true)
            } ?: run {
                if (added.any { it.label == code }) return item     // дубль у доданих
                store.addNewIdentity(item.id, code)
            }
            recountSerialized(item)
        }
        // не серійна позиція: лише запис у журнал
        push(auditId, "add_identity", item.id, JSONObject()
            .put("item_id", item.id).put("input", code))
        return fresh(item.id)
    }

    // книжний серійний номер позначено як знайдений (confirmed) або ні
    @Synchronized
    fun setUnit(item: AuditItem, unitId: Long, confirmed: Boolean): AuditItem {
        val auditId = auditIdOf(item)
        requireOpen(auditId)
        store.setBookConfirmed(item.id, unitId, confirmed)
        recountSerialized(item)
        // Pushed even when the confirmed state did not change.
        push(auditId, "unit", item.id, JSONObject()
            .put("item_id", item.id).put("unit_id", unitId).put("confirmed", confirmed))
        return fresh(item.id)
    }

    // видалити доданий номер: або локально (ще не відправлений:
    // ref<0 → шукаємо pending add_identity), або через операцію remove_identity
    @Synchronized
    fun removeIdentity(item: AuditItem, ref: Long, label: String): AuditItem {
        val auditId = auditIdOf(item)
        requireOpen(auditId)
        // A negative ref is an added identity that was never sent. Its pending add op is deleted,
        // so no removal is sent.
        if (ref < 0) {
            val pending = store.findPendingAdd(item.id, label)
            // If the add op is missing or no longer pending, this throws "busy" before changing
            // anything.
            if (pending == null || pending.state != "pending") throw IllegalStateException("busy")
            store.deleteOp(pending.seq)
            store.removeNewIdentity(item.id, ref)
        } else {
            // An identity that was already sent is removed locally, and the removal carries
            // expected_label.
            store.removeNewIdentity(item.id, ref)
            push(auditId, "remove_identity", item.id, JSONObject()
                .put("item_id", item.id).put("index", ref).put("expected_label", label))
        }
        recountSerialized(item)
        return fresh(item.id)
    }

    private fun auditIdOf(item: AuditItem): Long = store.auditIdOfItem(item.id)
}
