/*
 * Shows one audit sheet, identified by the id in the launch intent, as a paged, filterable and
 * searchable list read from the local store. A header shows counters and sync state, and a line
 * reports the last scan result. Startup opens the stored snapshot, or downloads it first, and only
 * then sets ready; ready gates the reloads triggered by filter, debounced search, scroll, resume
 * and sync events. loadMore appends pages and refreshInPlace replaces them, while a shared
 * generation counter discards results from superseded queries. The options menu drains the sync
 * queue and completes or reopens the sheet through the API, keeping a retry key across some
 * failures.
 */
package com.garderex.viccomscan.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.garderex.viccomscan.R
import com.garderex.viccomscan.data.ApiException
import com.garderex.viccomscan.data.AuditItem
import com.garderex.viccomscan.data.completeAudit
import com.garderex.viccomscan.data.newKey
import com.garderex.viccomscan.data.reopenAudit
import com.garderex.viccomscan.db.AuditLockedException
import com.garderex.viccomscan.db.ScanOutcome
import com.garderex.viccomscan.db.SyncManager

/**
 * Позиции ведомости, пополняемые сканированием.
 */
class AuditActivity : ScanActivity() {

    private lateinit var scan: TextView
    private lateinit var syncStatus: TextView
    private lateinit var search: EditText
    private lateinit var filter: Spinner
    private lateinit var list: ListView
    private lateinit var stateBox: View
    private lateinit var stateText: TextView
    private lateinit var loading: ProgressBar

    /**
     * Items currently shown, in store order; the adapter reads this list directly, and its size is
     * the offset for the next page.
     */
    private val rows = arrayListOf<AuditItem>()
    private val adapter = Rows()
    private var id: Long = 0
    /**
     * Bumped by reload and refreshInPlace; each query remembers the value it started with and
     * drops its result if the value has moved on, so a slow page from an old filter or query never
     * lands in a newer list.
     */
    private var generation = 0
    /**
     * True while a page query is in flight; it blocks further loadMore calls so scrolling near the
     * end does not fetch the same offset twice.
     */
    private var busy = false
    /**
     * Becomes false once a page comes back shorter than requested, which stops loadMore until the
     * next reload or in-place refresh.
     */
    private var hasMore = true
    /**
     * Last known audit status; it decides whether the menu offers complete or reopen and is
     * updated by refreshHeader.
     */
    private var status = "in_progress"

    /** Ключ транзиции: один и тот же для всех повторов до успеха. */
    private var transitionKey: String? = null

    /**
     * Item from the most recent local scan hit; tapping the scan line opens it again.
     */
    private var lastScanned: AuditItem? = null
    /**
     * Problem count from the last header refresh; it decides whether tapping the sync line opens
     * the problems list or starts a sync.
     */
    private var problems = 0
    /**
     * Unchecked count from the last header refresh, quoted in the completion confirmation.
     */
    private var unchecked = 0
    /**
     * Set only once a local snapshot exists; list reloads from filter, debounced search, scroll,
     * resume and sync events are ignored until then.
     */
    private var ready = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-checks ready because it runs 350 ms after being posted, not when the text changed.
     */
    private val reloadTask = Runnable { if (ready) reload() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audit)
        id = intent.getLongExtra(EXTRA_ID, 0)
        // Remembers this audit in the session; onDestroy clears lastAudit again only when this
        // screen is finishing.
        app.session.lastAudit = id
        app.session.recentAudit = id

        scan = findViewById(R.id.scan)
        syncStatus = findViewById(R.id.sync_status)
        search = findViewById(R.id.search)
        filter = findViewById(R.id.filter)
        list = findViewById(R.id.list)
        stateBox = findViewById(R.id.state_box)
        stateText = findViewById(R.id.state_text)
        loading = findViewById(R.id.loading)
        // Retry reruns the whole startup, including the check for a local snapshot.
        findViewById<View>(R.id.state_retry).setOnClickListener { start() }

        // Labels must stay in the same order as FILTERS, because the selected position indexes
        // that list.
        filter.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf(
                getString(R.string.filter_all),
                getString(R.string.filter_unchecked),
                getString(R.string.filter_matched),
                getString(R.string.filter_discrepancies)
            )
        )
        filter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The spinner can report its initial selection before the snapshot is ready, and
                // the ready check skips that call.
                if (ready) reload()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        // Поиск трогает только текст — 350 мс, чтобы каждая буква не рисовала список.
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Removing the pending task first restarts the 350 ms window, so five quickly
                // typed letters cause one reload after the last one.
                handler.removeCallbacks(reloadTask)
                handler.postDelayed(reloadTask, 350)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        search.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                // The search key or Enter reloads at once instead of waiting for the debounce.
                reload()
                true
            } else {
                false
            }
        }

        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> openItem(rows[position]) }
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(v: AbsListView, first: Int, visible: Int, total: Int) {
                // Prefetch when the last visible row is within three of the end: with 100 rows,
                // first 90 and 7 visible, 97 >= 97 triggers loadMore, whose busy and hasMore
                // checks stop repeats.
                if (ready && total > 0 && first + visible >= total - 3) loadMore()
            }

            override fun onScrollStateChanged(v: AbsListView?, state: Int) = Unit
        })

        scanKind(ScanKind.INFO)
        scan.setOnClickListener { lastScanned?.let { openItem(it) } }
        syncStatus.setOnClickListener {
            if (problems > 0) startActivity(Intent(this, ProblemsActivity::class.java).putExtra(EXTRA_ID, auditId))
            else app.sync.now()
        }

        start()
    }

    /** Первый показ: открываем локальный снимок или скачиваем его, если его ещё нет. */
    private fun start() {
        stateBox.visibility = View.GONE
        loading.visibility = View.VISIBLE
        // The lookup result arrives as opened; if the lookup itself fails, the error is shown with
        // retry.
        async({ app.store().audit(auditId) != null }, { opened ->
            if (opened) {
                ready = true
                loading.visibility = View.GONE
                reload()
                refreshHeader()
                // Only this branch starts the background server refresh; the download branch below
                // does not call it.
                refreshSnapshot()
                return@async
            }

            // Снимка ведомости ещё нет — скачиваем его.
            stateText.setText(R.string.audit_downloading)
            stateBox.visibility = View.VISIBLE
            // Retry stays hidden while the download runs and reappears through showState if it
            // fails.
            findViewById<View>(R.id.state_retry).visibility = View.GONE
            async({ app.loader.load(app.store(), auditId) }, {
                stateBox.visibility = View.GONE
                loading.visibility = View.GONE
                ready = true
                reload()
                refreshHeader()
            }, { loading.visibility = View.GONE; showState(describe(it), retry = true) })
        }, { loading.visibility = View.GONE; showState(describe(it), retry = true) })
    }

    /**
     * Фоновое обновление снимка с сервера — только когда нечего отправлять.
     */
    private fun refreshSnapshot() = async(
        {
            val store = app.store()
            // With local scans still pending, the snapshot is left alone and false skips the
            // redraw; otherwise the loader's boolean decides whether the list and header are
            // refreshed.
            if (store.pendingCount(auditId) != 0) false
            else app.loader.load(store, auditId)
        },
        { if (it) { reload(); refreshHeader() } },
        { /* сеть недоступна — остаётся то, что уже открылось */ },
    )

    /** Полное обновление (открытие и после «Обновить») — со счётчиками и статусом. */
    private fun refreshHeader() = async({
        val s = app.store()
        // Gathers the audit, summary, pending count and problem count in the first step and hands
        // them to the UI step as a triple.
        Triple(s.audit(auditId), s.summary(auditId), Pair(s.pendingCount(auditId), s.problemCount(auditId)))
    }, { (audit, sum, tail) ->
        val a = audit ?: return@async
        // A status change rebuilds the menu so onPrepareOptionsMenu can swap complete and reopen.
        if (status != a.status) { status = a.status; invalidateOptionsMenu() }
        unchecked = sum.unchecked
        title = a.number
        // Joins non-blank warehouse, category and date with " · ", so a sheet without a category
        // shows warehouse · date; any status other than in_progress adds the locked note on a
        // second line.
        findViewById<TextView>(R.id.info).text = listOfNotNull(
            a.warehouse?.name,
            a.category?.name,
            a.date
        ).filter { it.isNotBlank() }.joinToString(" · ").let {
            if (a.status != "in_progress") "$it\n${getString(R.string.audit_locked)}" else it
        }
        findViewById<ProgressBar>(R.id.bar).setProgress(sum.progress)
        findViewById<TextView>(R.id.summary).text =
            getString(R.string.audit_summary_fmt, sum.total, sum.checked, sum.unchecked, sum.discrepancies, sum.matched)
        val (pending, problemCount) = tail
        problems = problemCount
        // Both counts are named when both are non-zero, so 3 pending and 1 problem picks
        // sync_both.
        syncStatus.text = when {
            pending > 0 && problemCount > 0 -> getString(R.string.sync_both, pending, problemCount)
            pending > 0 -> getString(R.string.sync_pending, pending)
            problemCount > 0 -> getString(R.string.sync_problems, problemCount)
            else -> getString(R.string.sync_ok)
        }
        syncStatus.setTextColor(
            Ui.color(
                this,
                when {
                    // Colour follows severity: any problem wins over pending items, which win over
                    // the all-clear colour.
                    problemCount > 0 -> R.attr.vsNegative
                    pending > 0 -> R.attr.vsWarning
                    else -> R.attr.vsPositive
                }
            )
        )
    }, { })

    /**
     * Обновление "на месте": список не возвращается к началу и не теряет
     * место прокрутки.
     */
    private fun refreshInPlace() {
        if (!ready) return
        val g = ++generation
        busy = true
        // Store filter key taken from the spinner position; this local shadows the status field.
        val status = FILTERS[filter.selectedItemPosition]
        val query = search.text.toString()
        // Re-reads everything already loaded in one query from offset 0: with 250 rows shown it
        // asks for 250, and with 40 it still asks for a full page of 100.
        val size = maxOf(PAGE, rows.size)
        // The first visible position and its pixel offset are captured before the query so
        // setSelectionFromTop can put the list back after the rows are replaced.
        val position = list.firstVisiblePosition
        val top = list.getChildAt(0)?.top ?: 0
        async({ app.store().items(auditId, status, query, size, 0) }, { page ->
            if (g != generation) return@async
            busy = false
            rows.clear()
            rows.addAll(page)
            adapter.notifyDataSetChanged()
            // A full result means more rows may follow, so later scrolling continues with loadMore
            // from the new size.
            hasMore = page.size == size
            list.setSelectionFromTop(position, top)
            if (rows.isEmpty()) showState(getString(R.string.items_empty), retry = false) else stateBox.visibility = View.GONE
        }, { busy = false })
    }

    private fun reload() {
        // Incrementing first invalidates any in-flight query; busy is then cleared so the old
        // query cannot block the new first page.
        generation++
        rows.clear()
        adapter.notifyDataSetChanged()
        hasMore = true
        busy = false
        stateBox.visibility = View.GONE
        loadMore()
    }

    private fun loadMore() {
        if (busy || !hasMore) return
        busy = true
        val g = generation
        val status = FILTERS[filter.selectedItemPosition]
        val query = search.text.toString()
        // The offset is the number of rows already shown, so pages start at 0, 100, 200 and so on.
        val offset = rows.size
        async({ app.store().items(auditId, status, query, PAGE, offset) }, { page ->
            if (g != generation) return@async
            busy = false
            rows.addAll(page)
            adapter.notifyDataSetChanged()
            // A short page ends paging; when the total is an exact multiple of 100, one extra
            // query returns an empty page before paging stops.
            hasMore = page.size == PAGE
            if (rows.isEmpty()) showState(getString(R.string.items_empty), retry = false)
        }, {
            // Errors from superseded queries are ignored so they neither clear busy for the
            // current query nor cover the list with an error.
            if (g == generation) {
                busy = false
                showState(describe(it), retry = true)
            }
        })
    }

    private fun showState(text: String, retry: Boolean) {
        stateText.text = text
        findViewById<View>(R.id.state_retry).visibility = if (retry) View.VISIBLE else View.GONE
        stateBox.visibility = View.VISIBLE
    }

    /**
     * The item screen receives the audit id and the item id under item_id.
     */
    private fun openItem(item: AuditItem) {
        startActivity(
            Intent(this, ItemActivity::class.java)
                .putExtra(EXTRA_ID, auditId)
                .putExtra("item_id", item.id)
        )
    }

    override fun onResume() {
        super.onResume()
        // Before startup finishes there is nothing to refresh; the callbacks in start fill the
        // screen.
        if (!ready) return
        refreshInPlace()
        refreshHeader()
    }

    /**
     * Zero when the launch intent carried no id.
     */
    override val auditId: Long get() = this.id

    /**
     * A local hit updates the scan line; items with identities open their own screen, while others
     * refresh the list in place so the scroll position survives.
     */
    override fun onScanOutcome(code: String, outcome: ScanOutcome) {
        val item = outcome.item
        if (item != null) {
            lastScanned = item
            showHit(item)
            if (item.hasIdentities) {
                openItem(item)
            } else {
                refreshInPlace()
                refreshHeader()
            }
        } else {
            // Позиция по коду не найдена локально — скан ушёл в очередь.
            scanKind(ScanKind.WARN)
            // The queued message shows the code through shortCode, and the header refresh picks up
            // the new pending count.
            scan.text = getString(R.string.scan_queued, shortCode(code))
            refreshHeader()
        }
    }

    override fun onScanFailed(code: String, e: Throwable) {
        scanKind(ScanKind.BAD)
        // A locked audit gets its own message without the code.
        scan.text = when (e) {
            is AuditLockedException -> getString(R.string.audit_locked)
            else -> getString(R.string.scan_failed, shortCode(code), describe(e))
        }
    }

    /**
     * Reports the server's verdict on a queued scan; a missing input is shown as an empty code.
     */
    override fun onServerScan(e: SyncManager.Event) {
        if (e.matched) {
            scanKind(ScanKind.OK)
            scan.text = getString(R.string.scan_server_found, shortCode(e.input.orEmpty()))
        } else {
            scanKind(ScanKind.BAD)
            scan.text = getString(R.string.scan_not_found, shortCode(e.input.orEmpty()))
        }
    }

    /**
     * A sync can change rows, pending counts and problem counts, so both the list and the header
     * are redrawn.
     */
    override fun onSyncChanged() {
        if (ready) {
            refreshInPlace()
            refreshHeader()
        }
    }

    private enum class ScanKind { INFO, OK, WARN, BAD }

    private fun scanKind(kind: ScanKind) {
        // Each kind maps to a pair of theme attributes, background then text, which are resolved
        // against the current theme below.
        val (bg, fg) = when (kind) {
            ScanKind.INFO -> R.attr.vsInfoBg to R.attr.vsText
            ScanKind.OK -> R.attr.vsPositiveBg to R.attr.vsPositive
            ScanKind.WARN -> R.attr.vsWarningBg to R.attr.vsWarning
            ScanKind.BAD -> R.attr.vsNegativeBg to R.attr.vsNegative
        }
        scan.background = Ui.rounded(this, Ui.color(this, bg), 10f)
        scan.setTextColor(Ui.color(this, fg))
    }

    private fun showHit(item: AuditItem) {
        scanKind(ScanKind.OK)
        // The counted quantity falls back to the not-counted label, and a missing unit becomes
        // empty.
        scan.text = getString(
            R.string.scan_hit,
            item.product.name,
            item.countedQuantity ?: getString(R.string.item_not_counted),
            item.bookQuantity,
            item.product.unit ?: ""
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // All three items are always added; onPrepareOptionsMenu decides whether complete and
        // reopen are visible.
        menu.add(0, MENU_SYNC, 0, R.string.menu_sync).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MENU_COMPLETE, 1, R.string.menu_complete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MENU_REOPEN, 2, R.string.menu_reopen).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Only in_progress offers complete and only completed offers reopen; any other status
        // hides both.
        menu.findItem(MENU_COMPLETE)?.isVisible = status == "in_progress"
        menu.findItem(MENU_REOPEN)?.isVisible = status == "completed"
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean = when (menuItem.itemId) {
        MENU_SYNC -> {
            loading.visibility = View.VISIBLE
            async({
                // Свежий снимок забирается только когда отправлять уже нечего.
                val store = app.store()
                // Pushes the queue at most 20 times, 1.5 s apart, capping the wait near 30
                // seconds: round passes the check as 0 to 19, and the check at 20 breaks.
                var round = 0
                while (store.pendingCount(auditId) > 0) {
                    if (round++ >= 20) break
                    app.sync.now()
                    Thread.sleep(1500)
                }
                // The snapshot is pulled only if the queue emptied, so unsent local scans are not
                // overwritten; the remaining count goes to the UI step.
                if (store.pendingCount(auditId) == 0) app.loader.load(store, auditId)
                store.pendingCount(auditId)
            }, { pending ->
                loading.visibility = View.GONE
                reload()
                refreshHeader()
                // Items still pending after the rounds are reported on the scan line.
                if (pending > 0) scan.text = getString(R.string.sync_pending, pending)
            }, { loading.visibility = View.GONE; scan.text = describe(it) })
            true
        }
        MENU_COMPLETE -> {
            askTransition(complete = true)
            true
        }
        MENU_REOPEN -> {
            askTransition(complete = false)
            true
        }
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(menuItem)
    }

    /**
     * Подтверждение завершения или повторного открытия ведомости.
     */
    private fun askTransition(complete: Boolean) {
        async({
            val s = app.store()
            // Counts are read fresh rather than taken from the header fields, which may be out of
            // date.
            s.pendingCount(auditId) to s.problemCount(auditId)
        }, { (pending, problems) ->
            if (pending > 0 || problems > 0) {
                // Сначала должна уйти очередь и не остаться проблем.
                app.sync.now()
                scanKind(ScanKind.WARN)
                scan.text = getString(R.string.complete_sync_first)
                return@async
            }
            // The completion text includes the unchecked count from the last header refresh; yes
            // starts the API call.
            AlertDialog.Builder(this)
                .setMessage(if (complete) getString(R.string.complete_confirm, unchecked) else getString(R.string.reopen_confirm))
                .setPositiveButton(R.string.yes) { _, _ -> runTransition(complete) }
                .setNegativeButton(R.string.no, null)
                .show()
        }, { scan.text = describe(it) })
    }

    private fun runTransition(complete: Boolean) {
        // A key left over from a failed attempt that was not an ApiException is reused, so a retry
        // after a lost response sends the same key.
        val key = transitionKey ?: newKey().also { transitionKey = it }
        loading.visibility = View.VISIBLE
        async({
            val status = if (complete) app.api.completeAudit(auditId, key) else app.api.reopenAudit(auditId, key)
            // The local status is written only when the server returns a non-empty one;
            // refreshHeader then reads it back and updates the menu.
            if (status.isNotEmpty()) app.store().setStatus(auditId, status)
            status
        }, {
            loading.visibility = View.GONE
            transitionKey = null
            scanKind(ScanKind.OK)
            scan.text = getString(if (complete) R.string.complete_done else R.string.reopen_done)
            reload()
            refreshHeader()
        }, {
            loading.visibility = View.GONE
            // Сервер ответил ошибкой — следующий повтор пойдёт с новым ключом.
            if (it is ApiException) transitionKey = null
            scanKind(ScanKind.BAD)
            scan.text = describe(it)
        })
    }

    override fun onDestroy() {
        // Only a finishing screen clears lastAudit, and only while the session still points at
        // this audit; a configuration change keeps it.
        if (isFinishing && app.session.lastAudit == auditId) app.session.lastAudit = 0
        // Drops any pending debounced search reload so it cannot run after destruction.
        handler.removeCallbacks(reloadTask)
        super.onDestroy()
    }

    /** Одна строка ведомости: использует R.layout.item_position. */
    private inner class Rows : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = rows[position].id

        override fun getView(position: Int, convert: View?, parent: ViewGroup): View {
            // Reuses the recycled row view when the list offers one and inflates only when it is
            // null.
            val view = convert ?: layoutInflater.inflate(R.layout.item_position, parent, false)
            val item = rows[position]
            view.findViewById<TextView>(R.id.name).text = item.product.name
            // Shows only the non-blank values of article and barcode, joined like the header info
            // line.
            view.findViewById<TextView>(R.id.sub).text =
                listOfNotNull(item.product.article, item.product.barcode)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
            val qty = view.findViewById<TextView>(R.id.qty)
            qty.text = getString(
                R.string.item_book_counted,
                item.bookQuantity,
                item.countedQuantity ?: getString(R.string.item_not_counted),
                item.product.unit ?: ""
            )
            qty.setTextColor(
                Ui.color(
                    parent.context,
                    when {
                        // Unchecked rows are muted whether or not they have a discrepancy; checked
                        // rows take the negative colour on a discrepancy and the positive colour
                        // otherwise.
                        !item.isChecked -> R.attr.vsText2
                        item.hasDiscrepancy -> R.attr.vsNegative
                        else -> R.attr.vsPositive
                    }
                )
            )
            return view
        }
    }

    companion object {
        /** Id ведомости. */
        const val EXTRA_ID = "audit_id"
        /**
         * Store filter keys, in the same order as the spinner labels.
         */
        private val FILTERS = listOf(
            "all",
            "unchecked",
            "matched",
            "discrepancies"
        )
        /**
         * Page size for loadMore and the minimum query size for refreshInPlace.
         */
        private const val PAGE = 100
        private const val MENU_SYNC = 1
        private const val MENU_COMPLETE = 2
        private const val MENU_REOPEN = 3
    }
}
