/*
 * Lists the operations of one audit that failed or conflicted, and lets the user discard each one
 * or, for a conflicting count, keep the device value. The audit comes from the "audit_id" extra.
 * load reads the problems off the UI thread, attaches each op's product name, then replaces rows
 * and refreshes the adapter. discard and keepMine each change the store and then reload. Any error
 * is shown in the empty view in place of the list.
 */
package com.garderex.viccomscan.ui

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.garderex.viccomscan.R
import com.garderex.viccomscan.db.Op

/**
 * Review the operations that could not apply cleanly.
 */
class ProblemsActivity : BaseActivity() {

    /**
     * This stays 0 when the intent has no "audit_id" extra.
     */
    private var audit = 0L
    private val rows = ArrayList<Row>()
    /**
     * Rows reads rows directly, so rows may change only on the UI thread and must be followed by
     * notifyDataSetChanged.
     */
    private val adapter = Rows()
    private lateinit var empty: TextView

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_problems)
        setTitle(getString(R.string.problems_title))
        audit = intent.getLongExtra("audit_id", 0L)
        empty = findViewById(R.id.empty)
        findViewById<ListView>(R.id.list).adapter = adapter
        load()
    }

    private fun load() {
        async(
            {
                val store = app.store()
                // The name is null when the op has no item id, the item is gone or it has no
                // product name; the list then shows a dash.
                store.problems(audit).map { op ->
                    val name = op.itemId?.let { store.item(it)?.product?.name }
                    Row(op, name)
                }
            },
            { list ->
                rows.clear()
                rows.addAll(list)
                adapter.notifyDataSetChanged()
                empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            },
            { e -> empty.text = describe(e); empty.visibility = View.VISIBLE },
        )
    }

    /** Describe a failed operation in user terms. */
    private fun describeOp(op: Op): String = when (op.type) {
        "unit" -> getString(R.string.op_unit)
        "count" -> if (op.payload.isNull("quantity")) getString(R.string.op_count_clear)
        else getString(R.string.op_count, op.payload.optString("quantity"))
        "scan" -> getString(R.string.op_scan, short(op.payload.optString("input")))
        "add_identity" -> getString(R.string.op_add_identity, short(op.payload.optString("input")))
        "remove_identity" -> getString(R.string.op_remove_identity, op.payload.optString("expected_label"))
        "discrepancy" -> getString(R.string.op_discrepancy)
        else -> op.type
    }

    /**
     * Strings over 20 characters keep their first and last 4 around an ellipsis. For example, a
     * 24-character input becomes 9 characters, "ABCD…WXYZ"; shorter strings are left unchanged.
     */
    private fun short(s: String): String = if (s.length > 20) "${s.take(4)}…${s.takeLast(4)}" else s

    private fun discard(op: Op) {
        // The op is deleted by its seq, then the whole list is reloaded from the store.
        async({ app.store().deleteOp(op.seq) }, { load() },
            { e -> empty.text = describe(e); empty.visibility = View.VISIBLE })
    }

    /** Re-apply the device's own quantity over the server's, for a count that
     *  conflicted. */
    private fun keepMine(op: Op) {
        async(
            {
                val store = app.store()
                val itemId = op.itemId
                // An op with no item id is neither re-applied nor deleted.
                if (itemId != null) {
                    val item = store.item(itemId)
                    if (item != null) {
                        // A JSON null quantity is passed on as null, and any other value is passed
                        // as its string form.
                        val qty = if (op.payload.isNull("quantity")) null
                        else op.payload.optString("quantity")
                        app.counting().setCount(item, qty)
                    }
                    // The op is deleted whenever it has an item id, even if the item itself no
                    // longer exists.
                    store.deleteOp(op.seq)
                }
            },
            { load() },
            { e -> empty.text = describe(e); empty.visibility = View.VISIBLE },
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up button just closes the screen.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    private inner class Rows : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(i: Int) = rows[i]
        /**
         * An op's seq serves as the row's stable id.
         */
        override fun getItemId(i: Int) = rows[i].op.seq

        override fun getView(i: Int, convert: View?, parent: ViewGroup): View {
            // A recycled view is reused, and every text, visibility and listener is set again
            // below, so nothing from an earlier row carries over.
            val v: View = convert
                ?: layoutInflater.inflate(R.layout.item_problem, parent, false)
            val row = rows[i]
            v.findViewById<TextView>(R.id.title).text = row.itemName ?: "—"
            v.findViewById<TextView>(R.id.what).text = describeOp(row.op)
            // The reason joins code and detail as "code: detail", shows either one alone, or is
            // empty when both are null.
            val reason = listOfNotNull(row.op.code, row.op.detail)
                .joinToString(": ")
            v.findViewById<TextView>(R.id.why).text = reason
            // Only a count has a meaningful mine-vs-theirs choice.
            val keep = v.findViewById<Button>(R.id.keep)
            // Keep mine is shown only for a count whose state is "conflict".
            keep.visibility = if (row.op.type == "count" && row.op.state == "conflict") View.VISIBLE
            else View.GONE
            keep.setOnClickListener { keepMine(row.op) }
            v.findViewById<Button>(R.id.discard).setOnClickListener { discard(row.op) }
            return v
        }
    }

    private class Row(val op: Op, val itemName: String?)
}
