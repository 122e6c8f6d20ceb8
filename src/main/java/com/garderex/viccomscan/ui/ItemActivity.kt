/*
 * Shows one audit item and lets the operator correct it. The item id comes from the intent, and
 * `load` fetches it through `app.store()` and draws it with `render`. Every edit goes through
 * `change`, which passes the current `item` snapshot to an `app.counting()` call. It then stores
 * the returned item and redraws from it. Scan outcomes and sync notifications also replace or
 * reload the same `item` field, so that field is the one copy the screen trusts, and edits do
 * nothing until the first load has filled it.
 */
package com.garderex.viccomscan.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.garderex.viccomscan.R
import com.garderex.viccomscan.data.AuditItem
import com.garderex.viccomscan.data.Identities
import com.garderex.viccomscan.data.Qty
import com.garderex.viccomscan.db.AuditLockedException
import com.garderex.viccomscan.db.ScanOutcome

/**
 * Per-product screen of an audit. Lets the operator edit the counted
 * quantity, the discrepancy reason and note, and the item's identities.
 */
class ItemActivity : ScanActivity() {

    /**
     * Both extras are read as Long with a default of 0 when absent.
     */
    companion object {
        const val EXTRA_AUDIT = "audit_id"
        const val EXTRA_ITEM = "item_id"
    }

    private lateinit var message: TextView
    private lateinit var qty: EditText
    private lateinit var reason: Spinner
    private lateinit var note: EditText
    private lateinit var identList: LinearLayout
    private lateinit var identInput: EditText

    /**
     * Set once in onCreate and served through the auditId override, so it must be read before any
     * scan is handled.
     */
    private var audit = 0L
    /**
     * Latest snapshot from the store, a correction or a scan; null until the first load succeeds.
     */
    private var item: AuditItem? = null

    // Spinner order; "" is the explicit no-reason entry.
    private val reasonCodes = listOf(
        "", "accounting_error", "misplacement", "loss_damage",
        "surplus_found", "other",
    )

    override val auditId: Long get() = audit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item)

        audit = intent.getLongExtra(EXTRA_AUDIT, 0)
        message = findViewById(R.id.message)
        qty = findViewById(R.id.qty)
        reason = findViewById(R.id.reason)
        note = findViewById(R.id.note)
        identList = findViewById(R.id.ident_list)
        identInput = findViewById(R.id.ident_input)

        // Labels follow reasonCodes order, so a spinner position indexes reasonCodes directly; the
        // empty code falls through to the no-reason label.
        val labels = reasonCodes.map { reasonLabel(it) }
        reason.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)

        findViewById<View>(R.id.minus).setOnClickListener { adjust(-1) }
        findViewById<View>(R.id.plus).setOnClickListener { adjust(1) }
        findViewById<View>(R.id.clear).setOnClickListener {
            // A null count marks the item as not counted again, rather than setting it to zero.
            change { app.counting().setCount(it, null) }
        }
        findViewById<View>(R.id.save).setOnClickListener {
            // Unparsable or negative input is refused with a message; zero passes the check and is
            // saved.
            val value = Qty.parse(qty.text.toString())
            if (value == null || value.signum() < 0) {
                message.setText(R.string.item_bad_qty)
            } else {
                change { app.counting().setCount(it, Qty.format(value)) }
            }
        }
        findViewById<View>(R.id.reason_save).setOnClickListener {
            // Position 0 maps "" to null, and a blank note also becomes null, so both clear the
            // stored values.
            val code = reasonCodes[reason.selectedItemPosition].ifEmpty { null }
            val text = note.text.toString().trim().ifEmpty { null }
            change { app.counting().setReason(it, code, text) }
        }
        findViewById<View>(R.id.ident_add).setOnClickListener {
            val key = identInput.text.toString().trim()
            if (key.isNotEmpty()) {
                // The input is emptied in onOk, so a failed add leaves the typed key in place.
                change({ identInput.setText("") }) { app.counting().addIdentity(it, key) }
            }
        }
        findViewById<View>(R.id.ident_count).visibility = View.GONE

        load()
    }

    /**
     * The item id comes from the intent on every call, so reloads always fetch the same item.
     */
    private fun load(onlyIfChanged: Boolean = false) {
        val id = intent.getLongExtra(EXTRA_ITEM, 0)
        async({ app.store().item(id) }, { loaded ->
            when {
                // A null result means the item no longer loads, so the screen closes.
                loaded == null -> finish()
                // Sync refreshes repaint only when the item changed.
                !onlyIfChanged || loaded != item -> {
                    item = loaded
                    render(loaded)
                }
            }
        }, { message.text = describe(it) })
    }

    private fun reasonLabel(code: String) = getString(
        when (code) {
            "accounting_error" -> R.string.reason_accounting_error
            "misplacement" -> R.string.reason_misplacement
            "loss_damage" -> R.string.reason_loss_damage
            "surplus_found" -> R.string.reason_surplus_found
            "other" -> R.string.reason_other
            else -> R.string.reason_none
        }
    )

    private fun render(item: AuditItem) {
        title = item.product.name
        findViewById<TextView>(R.id.name).text = item.product.name
        // Any tracking mode other than the three named ones is shown with the bulk label.
        val modeLabel = getString(
            when (item.trackingMode) {
                "serial" -> R.string.mode_serial
                "single_key" -> R.string.mode_single_key
                "pool" -> R.string.mode_pool
                else -> R.string.mode_bulk
            }
        )
        findViewById<TextView>(R.id.info).text =
            getString(R.string.item_info, item.product.article ?: "", item.product.barcode ?: "") +
                "\n" + getString(R.string.item_tracking, modeLabel)
        // The difference line is added only for checked items. The colour is secondary text when
        // unchecked, negative when there is a discrepancy, and positive otherwise.
        findViewById<TextView>(R.id.status).apply {
            text = getString(
                R.string.item_book_counted,
                item.bookQuantity,
                item.countedQuantity ?: getString(R.string.item_not_counted),
                item.product.unit ?: "",
            ) + if (item.isChecked) "\n" + getString(R.string.item_diff, item.difference) else ""
            setTextColor(
                Ui.color(
                    this@ItemActivity,
                    when {
                        !item.isChecked -> R.attr.vsText2
                        item.hasDiscrepancy -> R.attr.vsNegative
                        else -> R.attr.vsPositive
                    },
                )
            )
        }
        // Serialized items have no manual count box; their progress is shown through the identity
        // status line instead.
        findViewById<View>(R.id.count_box).visibility =
            if (item.isSerialized) View.GONE else View.VISIBLE
        // Redrawing overwrites whatever the operator had typed into the quantity field.
        qty.setText(item.countedQuantity ?: "")
        qty.setSelection(qty.text.length)

        findViewById<View>(R.id.ident_box).visibility =
            if (item.hasIdentities) View.VISIBLE else View.GONE
        // only discrepant items carry a reason
        findViewById<View>(R.id.reason_box).visibility =
            if (item.hasDiscrepancy) View.VISIBLE else View.GONE
        // A stored reason that is not in the list gives -1, which falls back to position 0, the
        // no-reason entry.
        val idx = reasonCodes.indexOf(item.reason ?: "")
        reason.setSelection(if (idx >= 0) idx else 0)
        note.setText(item.note ?: "")
        // Missing identity counts are shown as 0.
        val checked = item.identitiesConfirmed ?: 0
        val book = item.identitiesBook ?: 0
        findViewById<TextView>(R.id.ident_status).text =
            if (item.isSerialized) getString(R.string.item_ident_status, checked, book) else ""
        if (item.hasIdentities) {
            // Identities are fetched separately, and a failure leaves the list as it was, because
            // the error callback is empty.
            async({ app.store().identities(item.id) }, { renderIdentities(it) }, {})
        }
    }

    /**
     * Typed text takes priority, and a blank field falls back to the saved count. Only the field
     * changes; Save still has to be pressed. If Qty.plus gives null, the field is left as it is.
     */
    private fun adjust(delta: Long) {
        val current = qty.text.toString().ifBlank { item?.countedQuantity }
        Qty.plus(current, delta)?.let {
            qty.setText(it)
            qty.setSelection(it.length)
        }
    }

    /**
     * Apply a correction and re-render with the result. [onOk] runs
     * only on success -- callers hook field-clearing there, never
     * in-flight, so a failed write leaves the typed input intact.
     */
    private fun change(onOk: () -> Unit = {}, action: (AuditItem) -> AuditItem) {
        // Edits are ignored until an item has been loaded.
        val current = item ?: return
        async({ action(current) }, {
            item = it
            onOk()
            message.setText(R.string.item_saved)
            render(it)
        }, { e ->
            message.text = when (e) {
                is AuditLockedException -> getString(R.string.audit_locked)
                is IllegalStateException -> getString(R.string.item_busy)
                else -> describe(e)
            }
        })
    }

    /**
     * The list is rebuilt from scratch on every call: book keys as checkboxes, and added keys as
     * rows with a remove button.
     */
    private fun renderIdentities(identities: Identities) {
        identList.removeAllViews()
        identities.book.forEach { key ->
            val check = CheckBox(this).apply {
                text = key.label
                // isChecked is set before the listener is attached, so the initial state does not
                // trigger a write.
                isChecked = key.confirmed
                textSize = 15f
                setOnCheckedChangeListener { _, on ->
                    if (on != key.confirmed) {
                        change { app.counting().setUnit(it, key.id, on) }
                    }
                }
            }
            identList.addView(check)
        }
        if (identities.added.isNotEmpty()) {
            identList.addView(TextView(this).apply {
                text = getString(R.string.item_ident_new)
                textSize = 13f
                setTextColor(Ui.color(context, R.attr.vsText2))
                // Padding values are raw pixels, not dp.
                setPadding(0, 12, 0, 4)
            })
            identities.added.forEach { key ->
                val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                row.addView(TextView(row.context).apply {
                    text = key.label
                    textSize = 15f
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val remove = LayoutInflater.from(row.context).inflate(
                    R.layout.btn_secondary_small, row, false,
                ) as Button
                remove.apply {
                    text = getString(R.string.item_ident_remove)
                    setOnClickListener {
                        AlertDialog.Builder(context)
                            .setMessage(getString(R.string.item_ident_remove_confirm, key.label))
                            .setPositiveButton(R.string.yes) { _, _ ->
                                change { app.counting().removeIdentity(it, key.index.toLong(), key.label) }
                            }
                            .setNegativeButton(R.string.no, null)
                            .show()
                    }
                }
                row.addView(remove)
                identList.addView(row)
            }
        }
    }

    override fun onScanOutcome(code: String, outcome: ScanOutcome) {
        val scanned = outcome.item
        // With no item in the outcome, the scan is reported as queued and the shown item stays
        // unchanged.
        if (scanned == null) {
            message.text = getString(R.string.scan_queued, shortCode(code))
            return
        }
        // A scan result replaces the snapshot and clears any earlier message.
        item = scanned
        message.text = ""
        render(scanned)
    }

    override fun onScanFailed(code: String, e: Throwable) {
        // A locked audit gets its own message, and other failures name the shortened code.
        message.text = when (e) {
            is AuditLockedException -> getString(R.string.audit_locked)
            else -> getString(R.string.scan_failed, shortCode(code), describe(e))
        }
    }

    override fun onSyncChanged() {
        // Reloading only when the item actually changed keeps a sync from wiping typed input
        // through render. Before the first load there is nothing to refresh.
        if (item != null) load(onlyIfChanged = true)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The toolbar up button just closes this screen.
        if (menuItem.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }
}
