/*
 * Keeps a local SQLite copy of downloaded audits, their items and each item's identity labels,
 * together with a queue of operations recorded while counting. replaceSnapshot writes a whole
 * audit at once. After that, items and identities are changed row by row, and changes can be
 * queued as ops rows that takePending, setOpState, requeueSending and deleteOp move between
 * states. Every public method is @Synchronized on the Store instance, and multi-statement
 * replacements run inside transactions. Cursor rows are turned back into Audit, AuditItem and Op
 * objects by fixed column positions, so the SELECT lists must keep the order that ITEM_COLS,
 * ITEM_COLS_I and OP_COLS give.
 */
package com.garderex.viccomscan.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.garderex.viccomscan.data.Audit
import com.garderex.viccomscan.data.AuditItem
import com.garderex.viccomscan.data.BookIdentity
import com.garderex.viccomscan.data.Identities
import com.garderex.viccomscan.data.Named
import com.garderex.viccomscan.data.NewIdentity
import com.garderex.viccomscan.data.ProductInfo
import com.garderex.viccomscan.data.Summary
import org.json.JSONObject
import java.util.Locale

/**
 * Opens the named database at schema version 1. onUpgrade changes nothing, so raising the version
 * number on its own leaves the existing tables as they are.
 */
class Store(ctx: Context, name: String) : SQLiteOpenHelper(ctx, name, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // audits.id is taken from Audit.id rather than generated. The etag and loaded_at columns
        // (epoch milliseconds) are written only by replaceSnapshot and setEtag.
        db.execSQL("""CREATE TABLE audits(id INTEGER PRIMARY KEY, number TEXT, status TEXT, date TEXT, description TEXT,
            warehouse TEXT, category TEXT, created_by TEXT, etag TEXT, loaded_at INTEGER)""")
        // Quantities (book, counted, diff) are stored as TEXT, and checked and discrepancy as 0/1
        // integers. search holds the lowercase text that items() matches with LIKE. id_book and
        // id_conf may be NULL.
        db.execSQL("""CREATE TABLE items(id INTEGER PRIMARY KEY, audit_id INTEGER, product_id INTEGER, name TEXT, article TEXT,
            barcode TEXT, unit TEXT, search TEXT, tracking TEXT, book TEXT, counted TEXT, diff TEXT, checked INTEGER,
            discrepancy INTEGER, reason TEXT, note TEXT, id_book INTEGER, id_conf INTEGER)""")
        db.execSQL("CREATE INDEX items_audit ON items(audit_id)")
        // identities has no key of its own. Rows with kind 'book' carry a unit id in ref, while
        // other rows carry an index or a negative ref from addNewIdentity. The rowid order is the
        // order read back by identities().
        db.execSQL("""CREATE TABLE identities(item_id INTEGER, kind TEXT, ref INTEGER, label TEXT, confirmed INTEGER)""")
        db.execSQL("CREATE INDEX identities_item ON identities(item_id)")
        // The AUTOINCREMENT seq fixes queue order. op_id is UNIQUE, so enqueuing the same opId
        // twice fails inside insertOrThrow.
        db.execSQL("""CREATE TABLE ops(seq INTEGER PRIMARY KEY AUTOINCREMENT, audit_id INTEGER, op_id TEXT UNIQUE, type TEXT,
            payload TEXT, occurred_at TEXT, item_id INTEGER, state TEXT, code TEXT, detail TEXT)""")
        // This index covers the lookups by audit and state used by takePending and the per-audit
        // counts.
        db.execSQL("CREATE INDEX ops_audit ON ops(audit_id, state)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Every access goes through writableDatabase. SQLiteOpenHelper opens the database and runs
     * onCreate on first use, then returns the cached connection.
     */
    private val db get() = writableDatabase

    /**
     * Returns null when no row has this id. The etag and loaded_at columns are not read here.
     */
    @Synchronized fun audit(id: Long): Audit? = db.rawQuery(
        "SELECT id,number,status,date,description,warehouse,category,created_by FROM audits WHERE id=?",
        arrayOf(id.toString())
    ).use { if (it.moveToFirst()) auditFrom(it) else null }

    /**
     * Lists audits with the highest id first.
     */
    @Synchronized fun downloadedAudits(): List<Audit> = db.rawQuery(
        "SELECT id,number,status,date,description,warehouse,category,created_by FROM audits ORDER BY id DESC", null
    ).use { c -> buildList { while (c.moveToNext()) add(auditFrom(c)) } }

    @Synchronized fun downloadedIds(): Set<Long> = db.rawQuery("SELECT id FROM audits", null).use { c ->
        buildSet { while (c.moveToNext()) add(c.getLong(0)) }
    }

    /**
     * Gives null both when the audit is absent and when its stored etag is NULL.
     */
    @Synchronized fun etag(auditId: Long): String? = db.rawQuery(
        "SELECT etag FROM audits WHERE id=?", arrayOf(auditId.toString())
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    @Synchronized fun setStatus(auditId: Long, status: String) {
        db.execSQL("UPDATE audits SET status=? WHERE id=?", arrayOf(status, auditId))
    }

    /**
     * COUNT(*) always yields one row, so moveToFirst needs no check. Unchecked items are never
     * counted as discrepancies. For example, 3 items with 2 checked and 1 of those differing give
     * unchecked 1, matched 1 and a percentage of round(66.67) = 67. With total 0 the percentage is
     * 0, so there is no division.
     */
    @Synchronized fun summary(auditId: Long): Summary = db.rawQuery(
        """SELECT COUNT(*), SUM(checked), SUM(CASE WHEN checked=1 AND discrepancy=1 THEN 1 ELSE 0 END)
            FROM items WHERE audit_id=?""", arrayOf(auditId.toString())
    ).use { c ->
        c.moveToFirst()
        val total = c.getInt(0); val checked = c.getInt(1); val disc = c.getInt(2)
        Summary(total, checked, total - checked, disc, checked - disc,
            if (total > 0) Math.round(checked * 100f / total) else 0)
    }

    /**
     * One item of a snapshot, bundled with the book identities and the added identities that
     * replaceSnapshot stores for it.
     */
    class SnapItem(val item: AuditItem, val book: List<BookIdentity>, val added: List<NewIdentity>)

    /// Атомарно замінити знімок ревізії разом з позиціями та ідентифікаторами.
    @Synchronized fun replaceSnapshot(audit: Audit, etag: String?, items: List<SnapItem>) {
        /**
         * All steps share one transaction. If any insert throws, endTransaction runs without the
         * success mark, so the previous snapshot stays intact.
         */
        db.beginTransaction()
        try {
            // Identities are deleted first because the subquery finds them through items.audit_id.
            // Deleting items first would leave these identity rows unreachable.
            db.execSQL("DELETE FROM identities WHERE item_id IN (SELECT id FROM items WHERE audit_id=?)", arrayOf(audit.id))
            db.execSQL("DELETE FROM items WHERE audit_id=?", arrayOf(audit.id))
            // CONFLICT_REPLACE rewrites the whole audit row, so etag and loaded_at are renewed on
            // every snapshot.
            db.insertWithOnConflict("audits", null, ContentValues().apply {
                put("id", audit.id)
                put("number", audit.number)
                put("status", audit.status)
                put("date", audit.date)
                put("description", audit.description)
                // Only the names of warehouse and category are kept. auditFrom rebuilds them with
                // id 0.
                put("warehouse", audit.warehouse?.name)
                put("category", audit.category?.name)
                put("created_by", audit.createdBy)
                put("etag", etag)
                put("loaded_at", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_REPLACE)
            for (s in items) {
                putItem(audit.id, s.item)
                for (b in s.book) insertIdentity(s.item.id, "book", b.id, b.label, b.confirmed)
                // Added identities use their index as ref and are always stored as confirmed.
                for (n in s.added) insertIdentity(s.item.id, "new", n.index.toLong(), n.label, true)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Also stamps loaded_at with the current time, as replaceSnapshot does.
     */
    @Synchronized fun setEtag(auditId: Long, etag: String?) {
        db.execSQL("UPDATE audits SET etag=?, loaded_at=? WHERE id=?",
            arrayOf(etag, System.currentTimeMillis(), auditId))
    }

    @Synchronized fun item(id: Long): AuditItem? = db.rawQuery(
        "SELECT $ITEM_COLS FROM items WHERE id=?", arrayOf(id.toString())
    ).use { if (it.moveToFirst()) itemFrom(it) else null }

    /**
     * Filter values other than the three listed add no condition, so any other string returns
     * every item of the audit. Each search word must appear somewhere in the search column (the
     * conditions are ANDed), and paging is by id using limit and offset.
     */
    @Synchronized fun items(auditId: Long, filter: String, search: String, limit: Int, offset: Int): List<AuditItem> {
        val where = StringBuilder("audit_id=?")
        val args = arrayListOf(auditId.toString())
        when (filter) {
            "unchecked" -> where.append(" AND checked=0")
            "discrepancies" -> where.append(" AND checked=1 AND discrepancy=1")
            "matched" -> where.append(" AND checked=1 AND discrepancy=0")
        }
        // Splitting a blank search gives a single empty word, which the filter drops, so no LIKE
        // clause is added.
        for (word in search.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            where.append(" AND search LIKE ? ESCAPE '!'")
            // '!' is escaped first so the escapes added next are not doubled. For example, the
            // word 50%_a becomes %50!%!_a%. Words are lowercased to match the lowercase search
            // column written by putItem.
            args.add("%" + word.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%")
        }
        return db.rawQuery(
            "SELECT $ITEM_COLS FROM items WHERE $where ORDER BY id LIMIT $limit OFFSET $offset",
            args.toTypedArray()
        ).use { c -> buildList { while (c.moveToNext()) add(itemFrom(c)) } }
    }

    /// Пошук позиції за штрихкодом або артикулом.
    @Synchronized fun findByBarcodeOrArticle(auditId: Long, code: String): AuditItem? = db.rawQuery(
        "SELECT $ITEM_COLS FROM items WHERE audit_id=? AND (barcode=? OR (article<>'' AND LOWER(article)=?)) ORDER BY id LIMIT 1",
        arrayOf(auditId.toString(), code, code.lowercase())
    ).use { if (it.moveToFirst()) itemFrom(it) else null }

    /// Пошук книжкового серійного номера в межах ревізії.
    @Synchronized fun findBySerial(auditId: Long, serial: String): Pair<AuditItem, BookIdentity>? {
        // Only items tracked as 'serial' and identities of kind 'book' with exactly this label can
        // match.
        db.rawQuery(
            """SELECT $ITEM_COLS_I, i.ref, i.label, i.confirmed FROM identities i JOIN items ON items.id=i.item_id
            WHERE items.audit_id=? AND items.tracking='serial' AND i.kind='book' AND i.label=? LIMIT 1""",
            arrayOf(auditId.toString(), serial)
        ).use { c ->
            if (c.moveToFirst()) {
                // ITEM_COLS_I adds two constant columns, which puts ref, label and confirmed at
                // positions 18, 19 and 20. itemFrom reads only positions 0 to 15.
                return itemFrom(c) to BookIdentity(c.getLong(18), c.getString(19), c.getInt(20) == 1)
            }
        }
        return null
    }

    /**
     * The item must exist, because the cursor is read right after moveToFirst without checking for
     * a row.
     */
    @Synchronized fun auditIdOfItem(itemId: Long): Long = db.rawQuery(
        "SELECT audit_id FROM items WHERE id=?", arrayOf(itemId.toString())
    ).use { it.moveToFirst(); it.getLong(0) }

    /**
     * Leaves reason, note and the identity counts untouched. counted may be stored as NULL.
     */
    @Synchronized fun updateItem(id: Long, counted: String?, diff: String, checked: Boolean, discrepancy: Boolean) {
        db.execSQL("UPDATE items SET counted=?, diff=?, checked=?, discrepancy=? WHERE id=?",
            arrayOf(counted, diff, if (checked) 1 else 0, if (discrepancy) 1 else 0, id))
    }

    @Synchronized fun updateReason(id: Long, reason: String?, note: String?) {
        db.execSQL("UPDATE items SET reason=?, note=? WHERE id=?", arrayOf(reason, note, id))
    }

    /// Замінити рядок позиції.
    @Synchronized fun replaceItem(auditId: Long, item: AuditItem) {
        // Rewrites the item row as a whole, including its search text. The identities rows for
        // that id are not touched. Because of the transaction, a failed insert also undoes the
        // delete.
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM items WHERE id=?", arrayOf(item.id))
            putItem(auditId, item)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Rows of kind 'book' become BookIdentity objects. All other rows become NewIdentity, with ref
     * narrowed to Int and the confirmed flag ignored. The Identities is built with fixed first and
     * last arguments, which this table does not store.
     */
    @Synchronized fun identities(itemId: Long): Identities {
        val book = mutableListOf<BookIdentity>()
        val added = mutableListOf<NewIdentity>()
        db.rawQuery(
            "SELECT kind, ref, label, confirmed FROM identities WHERE item_id=? ORDER BY rowid",
            arrayOf(itemId.toString())
        ).use { c ->
            while (c.moveToNext()) {
                if (c.getString(0) == "book") book.add(BookIdentity(c.getLong(1), c.getString(2), c.getInt(3) == 1))
                else added.add(NewIdentity(c.getInt(1), c.getString(2)))
            }
        }
        return Identities("", book, added, null)
    }

    /**
     * Replaces all identity rows of the item in one transaction, writing book rows before new ones
     * so rowid order keeps that grouping.
     */
    @Synchronized fun replaceIdentities(itemId: Long, book: List<BookIdentity>, added: List<NewIdentity>) {
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM identities WHERE item_id=?", arrayOf(itemId))
            for (b in book) insertIdentity(itemId, "book", b.id, b.label, b.confirmed)
            for (n in added) insertIdentity(itemId, "new", n.index.toLong(), n.label, true)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Changes only the flag on the matching book row. The cached id_conf on items is set
     * separately through setIdentityCounts.
     */
    @Synchronized fun setBookConfirmed(itemId: Long, unitId: Long, confirmed: Boolean) {
        db.execSQL("UPDATE identities SET confirmed=? WHERE item_id=? AND kind='book' AND ref=?",
            arrayOf(if (confirmed) 1L else 0L, itemId, unitId))
    }

    /// Новий підтверджений номер у межах позиції — ref=-1, -2, ...
    @Synchronized fun addNewIdentity(itemId: Long, label: String): Long {
        // Takes the lowest existing negative ref of kind 'new' and subtracts one. With refs -1 and
        // -3 present, the next ref is -4. With none, COALESCE gives 0 - 1 = -1. Non-negative refs
        // from snapshots are ignored. The returned ref is the key that removeNewIdentity needs.
        val minRef = db.rawQuery(
            "SELECT COALESCE(MIN(ref),0)-1 FROM identities WHERE item_id=? AND kind='new' AND ref<0",
            arrayOf(itemId.toString())
        ).use { it.moveToFirst(); it.getLong(0) }
        insertIdentity(itemId, "new", minRef, label, true)
        return minRef
    }

    @Synchronized fun removeNewIdentity(itemId: Long, ref: Long) {
        db.execSQL("DELETE FROM identities WHERE item_id=? AND kind='new' AND ref=?",
            arrayOf(itemId, ref))
    }

    /**
     * Stores counts that the caller has worked out. Nothing here recomputes them from the
     * identities table.
     */
    @Synchronized fun setIdentityCounts(itemId: Long, book: Int, confirmed: Int) {
        db.execSQL("UPDATE items SET id_book=?, id_conf=? WHERE id=?", arrayOf(book, confirmed, itemId))
    }

    // --- Очередь проведень ---

    @Synchronized fun enqueue(op: Op): Long = db.insertOrThrow("ops", null, ContentValues().apply {
        // Every op starts as 'pending'. insertOrThrow raises an exception instead of returning -1,
        // for example on a duplicate op_id. The returned rowid is the seq, since seq is the
        // INTEGER PRIMARY KEY.
        put("audit_id", op.auditId)
        put("op_id", op.opId)
        put("type", op.type)
        // The payload is stored as JSON text, and opFrom parses it back with JSONObject.
        put("payload", op.payload.toString())
        put("occurred_at", op.occurredAt)
        put("item_id", op.itemId)
        put("state", "pending")
    })

    @Synchronized fun op(seq: Long): Op? = db.rawQuery(
        "SELECT $OP_COLS FROM ops WHERE seq=?", arrayOf(seq.toString())
    ).use { if (it.moveToFirst()) opFrom(it) else null }

    /**
     * Changes only the payload, so the op keeps its state and its place in the queue.
     */
    @Synchronized fun updatePayload(seq: Long, payload: JSONObject) {
        db.execSQL("UPDATE ops SET payload=? WHERE seq=?", arrayOf(payload.toString(), seq))
    }

    /**
     * Only ops that are still pending or sending count. Failed and conflicting ops are ignored,
     * and the highest seq wins.
     */
    @Synchronized fun lastOpForItem(itemId: Long): Op? = db.rawQuery(
        "SELECT $OP_COLS FROM ops WHERE item_id=? AND state IN ('pending','sending') ORDER BY seq DESC LIMIT 1",
        arrayOf(itemId.toString())
    ).use { if (it.moveToFirst()) opFrom(it) else null }

    /**
     * Scans that item's unsent add_identity ops from newest to oldest and returns the first whose
     * payload input equals the given text.
     */
    @Synchronized fun findPendingAdd(itemId: Long, input: String): Op? {
        db.rawQuery(
            "SELECT $OP_COLS FROM ops WHERE item_id=? AND type='add_identity' AND state IN ('pending','sending') ORDER BY seq DESC",
            arrayOf(itemId.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val op = opFrom(c)
                if (op.payload.optString("input") == input) return op
            }
        }
        return null
    }

    @Synchronized fun deleteOp(seq: Long) {
        db.execSQL("DELETE FROM ops WHERE seq=?", arrayOf(seq))
    }

    /// Узяти партію pending-операцій ревізії та позначити їх як sending.
    @Synchronized fun takePending(limit: Int, auditId: Long): List<Op> {
        // Selecting and then marking happen inside one synchronized call, so two callers using
        // this instance cannot take the same op. The returned Op objects were read before the
        // UPDATE, so their state field still says 'pending'.
        val ops = db.rawQuery(
            "SELECT $OP_COLS FROM ops WHERE audit_id=? AND state='pending' ORDER BY seq LIMIT $limit",
            arrayOf(auditId.toString())
        ).use { c -> buildList { while (c.moveToNext()) add(opFrom(c)) } }
        for (op in ops) db.execSQL("UPDATE ops SET state='sending' WHERE seq=?", arrayOf(op.seq))
        return ops
    }

    /**
     * code and detail are always overwritten. Leaving them out clears any earlier values.
     */
    @Synchronized fun setOpState(seq: Long, state: String, code: String? = null, detail: String? = null) {
        db.execSQL("UPDATE ops SET state=?, code=?, detail=? WHERE seq=?", arrayOf(state, code, detail, seq))
    }

    /**
     * Puts every 'sending' op of every audit back to 'pending', for example after a send was cut
     * short.
     */
    @Synchronized fun requeueSending() {
        db.execSQL("UPDATE ops SET state='pending' WHERE state='sending'")
    }

    /**
     * Ops in the 'sending' state do not make an audit appear here.
     */
    @Synchronized fun auditsWithPending(): List<Long> = db.rawQuery(
        "SELECT DISTINCT audit_id FROM ops WHERE state='pending'", null
    ).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }

    /**
     * Counts both pending and sending ops. A null auditId counts across all audits. A given id is
     * placed in the SQL as a number.
     */
    @Synchronized fun pendingCount(auditId: Long? = null): Int {
        val sql = "SELECT COUNT(*) FROM ops WHERE state IN ('pending','sending')" +
            (if (auditId != null) " AND audit_id=$auditId" else "")
        return db.rawQuery(sql, null).use { it.moveToFirst(); it.getInt(0) }
    }

    /**
     * An auditId of 0 makes the first test true, so the count covers all audits. Any other id
     * restricts it to that audit.
     */
    @Synchronized fun problemCount(auditId: Long): Int = db.rawQuery(
        "SELECT COUNT(*) FROM ops WHERE (?='0' OR audit_id=?) AND state IN ('failed','conflict')",
        arrayOf(auditId.toString(), auditId.toString())
    ).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Uses the same all-audits rule for 0 as problemCount, ordered by seq.
     */
    @Synchronized fun problems(auditId: Long): List<Op> = db.rawQuery(
        "SELECT $OP_COLS FROM ops WHERE (?='0' OR audit_id=?) AND state IN ('failed','conflict') ORDER BY seq",
        arrayOf(auditId.toString(), auditId.toString())
    ).use { c -> buildList { while (c.moveToNext()) add(opFrom(c)) } }

    /**
     * Has no lock of its own and is called only from inside stats, which holds the lock.
     */
    private fun statCount(sql: String): Int = db.rawQuery(sql, null)
        .use { it.moveToFirst(); it.getInt(0) }

    /**
     * A linked map keeps the keys in the order they are listed here.
     */
    @Synchronized fun stats(): Map<String, Int> = linkedMapOf(
        "audits" to statCount("SELECT COUNT(*) FROM audits"),
        "items" to statCount("SELECT COUNT(*) FROM items"),
        "pending" to statCount("SELECT COUNT(*) FROM ops WHERE state='pending'"),
        "sending" to statCount("SELECT COUNT(*) FROM ops WHERE state='sending'"),
        "failed" to statCount("SELECT COUNT(*) FROM ops WHERE state='failed'"),
        "conflict" to statCount("SELECT COUNT(*) FROM ops WHERE state='conflict'")
    )

    /**
     * Covers at most the 30 oldest problem ops. A NULL code becomes an empty tail.
     */
    @Synchronized fun problemSummary(): List<String> = db.rawQuery(
        "SELECT audit_id, type, state, code FROM ops WHERE state IN ('failed','conflict') ORDER BY seq LIMIT 30", null
    ).use { c ->
        buildList {
            while (c.moveToNext()) add(
                "ревізія ${c.getLong(0)}: ${c.getString(1)} [${c.getString(2)}] ${c.getString(3) ?: ""}"
            )
        }
    }

    /**
     * moveToFirst is true exactly when at least one unsent op exists for the item.
     */
    @Synchronized fun itemHasPending(itemId: Long): Boolean = db.rawQuery(
        "SELECT 1 FROM ops WHERE item_id=? AND state IN ('pending','sending') LIMIT 1",
        arrayOf(itemId.toString())
    ).use { it.moveToFirst() }

    // --- Приватні ---

    private fun putItem(auditId: Long, item: AuditItem) {
        // Replaces on id. A null article, barcode or unit is stored as an empty string, which
        // itemFrom turns back into null.
        db.insertWithOnConflict("items", null, ContentValues().apply {
            put("id", item.id)
            put("audit_id", auditId)
            put("product_id", item.product.id)
            put("name", item.product.name)
            put("article", item.product.article ?: "")
            put("barcode", item.product.barcode ?: "")
            put("unit", item.product.unit ?: "")
            // Joins the non-null values among name, article, barcode and product id, separated by
            // spaces, then lowercases the result. For example, name Bolt M8, article BM-8, no
            // barcode and id 42 give "bolt m8 bm-8 42".
            put("search", listOfNotNull(
                item.product.name, item.product.article, item.product.barcode, item.product.id.toString()
            ).joinToString(" ").lowercase())
            put("tracking", item.trackingMode)
            put("book", item.bookQuantity)
            put("counted", item.countedQuantity)
            put("diff", item.difference)
            put("checked", if (item.isChecked) 1 else 0)
            put("discrepancy", if (item.hasDiscrepancy) 1 else 0)
            put("reason", item.reason)
            put("note", item.note)
            put("id_book", item.identitiesBook)
            put("id_conf", item.identitiesConfirmed)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun insertIdentity(itemId: Long, kind: String, ref: Long, label: String, confirmed: Boolean) {
        // confirmed is stored as 1 or 0, which the readers compare with 1.
        db.insert("identities", null, ContentValues().apply {
            put("item_id", itemId)
            put("kind", kind)
            put("ref", ref)
            put("label", label)
            put("confirmed", if (confirmed) 1 else 0)
        })
    }

    /**
     * Positions follow the column list used in audit and downloadedAudits. Named ids come back as
     * 0, and the two trailing arguments are always null.
     */
    private fun auditFrom(c: Cursor) = Audit(
        c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3), c.getString(4),
        c.getString(5)?.let { Named(0, it) }, c.getString(6)?.let { Named(0, it) }, c.getString(7),
        null, null
    )

    /**
     * Positions 0 to 15 follow ITEM_COLS, or the first sixteen columns of ITEM_COLS_I. The last
     * argument is a fixed empty string.
     */
    private fun itemFrom(c: Cursor) = AuditItem(
        id = c.getLong(0),
        product = ProductInfo(
            c.getLong(1), c.getString(2) ?: "",
            c.getString(3)?.takeIf { it.isNotEmpty() },
            c.getString(4)?.takeIf { it.isNotEmpty() },
            c.getString(5)?.takeIf { it.isNotEmpty() }
        ),
        trackingMode = c.getString(6) ?: "",
        bookQuantity = c.getString(7) ?: "",
        countedQuantity = c.getString(8),
        difference = c.getString(9) ?: "",
        isChecked = c.getInt(10) == 1,
        hasDiscrepancy = c.getInt(11) == 1,
        reason = c.getString(12),
        note = c.getString(13),
        identitiesBook = if (c.isNull(14)) null else c.getInt(14),
        identitiesConfirmed = if (c.isNull(15)) null else c.getInt(15),
        ""
    )

    /**
     * Positions follow OP_COLS. The payload text must be valid JSON, otherwise the JSONObject
     * constructor throws.
     */
    private fun opFrom(c: Cursor) = Op(
        seq = c.getLong(0),
        auditId = c.getLong(1),
        opId = c.getString(2),
        type = c.getString(3),
        payload = JSONObject(c.getString(4)),
        occurredAt = c.getString(5) ?: "",
        itemId = if (c.isNull(6)) null else c.getLong(6),
        state = c.getString(7),
        code = if (c.isNull(8)) null else c.getString(8),
        detail = if (c.isNull(9)) null else c.getString(9)
    )

    /**
     * These column lists set the cursor positions that itemFrom and opFrom read, so reordering a
     * list means changing those readers to match.
     */
    private companion object {
        const val ITEM_COLS =
            "id, product_id, name, article, barcode, unit, tracking, book, counted, diff, checked, discrepancy, reason, note, id_book, id_conf"
        const val ITEM_COLS_I = (
            "items.id, items.product_id, items.name, items.article, items.barcode, items.unit, " +
            "items.tracking, items.book, items.counted, items.diff, items.checked, items.discrepancy, " +
            "items.reason, items.note, items.id_book, items.id_conf, 0, 0"
        )
        const val OP_COLS =
            "seq, audit_id, op_id, type, payload, occurred_at, item_id, state, code, detail"
    }
}
