/*
 * Shows a paged, filterable list of audits from app.api, with per-row progress and a "downloaded"
 * chip taken from the local store. The filter buttons, the search field, and the retry and refresh
 * buttons all lead to reload, which clears rows, bumps generation and calls loadMore; scrolling
 * near the end calls loadMore for the next page. Every async callback compares the generation it
 * captured with the current one, so responses from before a reload are dropped. If the first page
 * fails with NetworkException, showLocal falls back to stored audits filtered the same way.
 * refresh only does a full reload the first time.
 */
package com.garderex.viccomscan.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import com.garderex.viccomscan.R
import com.garderex.viccomscan.data.Audit
import com.garderex.viccomscan.data.NetworkException
import com.garderex.viccomscan.data.Summary

class AuditsFragment : TabFragment() {

    private lateinit var root: View
    private lateinit var list: ListView
    private lateinit var stateBox: View
    private lateinit var stateText: TextView
    private lateinit var loading: View
    private lateinit var segActive: Button
    private lateinit var segAll: Button
    private lateinit var search: EditText

    private val rows = mutableListOf<Audit>()
    /**
     * Maps audit id to its local Summary; a present key marks the row as downloaded, and its
     * counts override the server's counts.
     */
    private var downloaded = mapOf<Long, Summary>()
    private val adapter = Cards()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Incremented by each reload; async callbacks capture it and ignore their result if it has
     * changed since.
     */
    private var generation = 0
    private var onlyActive = true
    /**
     * Paging cursor: loadMore stops once nextPage exceeds lastPage, and reload resets both to 1 so
     * the first page is always requested.
     */
    private var nextPage = 1
    private var lastPage = 1
    /**
     * True while a page request is in flight, so repeated scroll events don't start duplicate
     * requests.
     */
    private var busy = false
    private var loadedOnce = false

    // Debounced reload triggered by typing in the search field.
    private val reloadTask = Runnable { if (isAdded) reload() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_audits, container, false)
        list = root.findViewById(R.id.list)
        stateBox = root.findViewById(R.id.state_box)
        stateText = root.findViewById(R.id.state_text)
        loading = root.findViewById(R.id.loading)
        segActive = root.findViewById(R.id.seg_active)
        segAll = root.findViewById(R.id.seg_all)
        search = root.findViewById(R.id.search)

        root.findViewById<View>(R.id.state_retry).setOnClickListener { reload() }
        root.findViewById<View>(R.id.refresh).setOnClickListener { reload() }
        segActive.setOnClickListener { setFilter(true) }
        segAll.setOnClickListener { setFilter(false) }

        list.adapter = adapter
        // The position indexes rows directly, and the audit's id is passed under "audit_id".
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(
                Intent(activity, AuditActivity::class.java)
                    .putExtra("audit_id", rows[position].id),
            )
        }
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(v: AbsListView, first: Int, visible: Int, total: Int) {
                // Prefetches when the last visible row is within 3 of the end, e.g. total 20,
                // first 12, visible 5 gives 17 >= 17. An empty list never triggers this, because
                // reload starts the first page itself.
                if (total > 0 && first + visible >= total - 3) {
                    loadMore()
                }
            }

            override fun onScrollStateChanged(list: AbsListView?, state: Int) {}
        })

        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit cancels the pending task and reschedules it, so reload runs 450 ms
                // after the last change.
                handler.removeCallbacks(reloadTask)
                handler.postDelayed(reloadTask, 450)
            }
        })
        search.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                event?.keyCode == KeyEvent.KEYCODE_ENTER
            ) {
                // Returning true consumes the search or Enter action.
                reload()
                true
            } else {
                false
            }
        }

        root.findViewById<IconView>(R.id.refresh_icon)
            .color = Ui.color(activity, R.attr.vsText)
        paintSegments()
        return root
    }

    override fun refresh() {
        // After the first load, only the local downloaded marks and progress are re-read, and the
        // fetched pages are kept.
        if (!loadedOnce) reload() else refreshLocalMarks()
    }

    private fun setFilter(active: Boolean) {
        // Selecting the filter that is already active does nothing, so no request is sent.
        if (onlyActive == active) return
        onlyActive = active
        paintSegments()
        reload()
    }

    private fun paintSegments() {
        // activity is null when the fragment is detached, so painting is skipped.
        val ctx = activity ?: return
        segActive.background = Ui.drawable(
            ctx, if (onlyActive) R.attr.vsBtnPrimary else R.attr.vsBtnSecondary,
        )
        segAll.background = Ui.drawable(
            ctx, if (onlyActive) R.attr.vsBtnSecondary else R.attr.vsBtnPrimary,
        )
        segActive.setTextColor(
            Ui.color(ctx, if (onlyActive) R.attr.vsOnPrimary else R.attr.vsText),
        )
        segAll.setTextColor(
            Ui.color(ctx, if (onlyActive) R.attr.vsText else R.attr.vsOnPrimary),
        )
    }

    private fun reload() {
        loadedOnce = true
        generation++
        rows.clear()
        adapter.notifyDataSetChanged()
        nextPage = 1
        lastPage = 1
        // Cleared so an in-flight request from the old generation can't block the new first page;
        // that request's result is dropped by the generation check.
        busy = false
        stateBox.visibility = View.GONE
        loadMore()
    }

    private fun refreshLocalMarks() {
        async({ localSummaries() }, {
            downloaded = it
            adapter.notifyDataSetChanged()
        })
    }

    private fun localSummaries(): Map<Long, Summary> {
        val store = app.store()
        // Pairs each downloaded id with its stored summary.
        return store.downloadedIds().associateWith { store.summary(it) }
    }

    private fun loadMore() {
        if (busy || nextPage > lastPage) return
        busy = true
        val gen = generation
        // "Active" asks the server for status in_progress only; "All" sends no status.
        val status = if (onlyActive) "in_progress" else null
        val q = search.text.toString().trim()
        loading.visibility = View.VISIBLE

        async({ app.api.audits(nextPage, 20, status, q) }, { page ->
            // Results of a request started before the last reload are dropped.
            if (gen != generation) return@async
            busy = false
            loading.visibility = View.GONE
            rows.addAll(page.items)
            adapter.notifyDataSetChanged()
            lastPage = page.lastPage
            // The cursor follows the server's page numbers, e.g. currentPage 2 with lastPage 5
            // gives nextPage 3.
            nextPage = page.currentPage + 1
            // An empty result shows the empty message with no retry button.
            if (rows.isEmpty()) showState(getString(R.string.audits_empty), retry = false)
            else stateBox.visibility = View.GONE
            // Re-reads local summaries so rows from the new page get their chips and local counts.
            refreshLocalMarks()
        }, { error ->
            if (gen != generation) return@async
            busy = false
            loading.visibility = View.GONE
            // Only a network failure on the first page falls back to stored audits. Any other
            // error shows a retry; nextPage is unchanged, so the next scroll retries the same
            // page.
            if (error is NetworkException && nextPage == 1) {
                showLocal(status, q)
            } else {
                showState(main.errorText(error), retry = true)
            }
        })
    }

    private fun showLocal(status: String?, q: String) {
        val gen = generation
        async({
            // Keeps audits matching the status and whose number contains the query with spaces
            // removed, e.g. query "A 12" matches number "A12-3".
            val filtered = app.store().downloadedAudits().filter {
                (status == null || it.status == status) &&
                    (q.isEmpty() || it.number.replace(" ", "").contains(q.replace(" ", "")))
            }
            // Both lists are read in the background and returned as a pair for the callback to
            // destructure.
            filtered to localSummaries()
        }, { (audits, summaries) ->
            if (gen != generation) return@async
            rows.clear()
            rows.addAll(audits)
            downloaded = summaries
            adapter.notifyDataSetChanged()
            // With nextPage at 1, lastPage 0 makes loadMore return at once, so offline results are
            // never paged.
            lastPage = 0
            if (rows.isEmpty()) {
                // No stored audit matches, so the network error is shown with a retry.
                showState(getString(R.string.err_network), retry = true)
            } else {
                stateBox.visibility = View.GONE
                Toast.makeText(activity, R.string.offline_list, Toast.LENGTH_SHORT).show()
            }
        }, { if (gen == generation) showState(main.errorText(it), retry = true) })
    }

    private fun showState(text: String, retry: Boolean) {
        stateText.text = text
        // The retry button is shown only for error states.
        root.findViewById<View>(R.id.state_retry).visibility = if (retry) View.VISIBLE else View.GONE
        stateBox.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        // Cancels a pending debounced reload so it can't run after the view is gone.
        handler.removeCallbacks(reloadTask)
        super.onDestroyView()
    }

    /**
     * Returns the label's string resource, or 0 for an unknown status; the card then shows the raw
     * status text.
     */
    private fun statusLabel(status: String) = when (status) {
        "in_progress" -> R.string.status_in_progress
        "completed" -> R.string.status_completed
        "applied" -> R.string.status_applied
        "canceled" -> R.string.status_canceled
        "draft" -> R.string.status_draft
        else -> 0
    }

    /**
     * Reads rows and downloaded directly, so every change to either is followed by
     * notifyDataSetChanged.
     */
    private inner class Cards : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = rows[position].id

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val ctx = parent.context
            // Recycled views are reused, so every field below is set on each call, including
            // visibilities.
            val view = convertView ?: LayoutInflater.from(ctx)
                .inflate(R.layout.item_audit_card, parent, false)
            val audit = rows[position]

            view.findViewById<TextView>(R.id.number).text = audit.number

            val badge = view.findViewById<TextView>(R.id.badge)
            // Any status not listed, including draft, gets the warning colours.
            val (txtColor, bgColor) = when (audit.status) {
                "in_progress" -> R.attr.vsPrimary to R.attr.vsInfoBg
                "completed", "applied" -> R.attr.vsPositive to R.attr.vsPositiveBg
                "canceled" -> R.attr.vsNegative to R.attr.vsNegativeBg
                else -> R.attr.vsWarning to R.attr.vsWarningBg
            }
            val statusRes = statusLabel(audit.status)
            badge.text = if (statusRes != 0) getString(statusRes) else audit.status
            badge.setTextColor(Ui.color(ctx, txtColor))
            badge.background = Ui.rounded(ctx, Ui.color(ctx, bgColor), 12f)

            // Joins warehouse, category and date, skipping nulls and blanks, e.g. "Main · Tools".
            view.findViewById<TextView>(R.id.sub).text =
                listOfNotNull(audit.warehouse?.name, audit.category?.name, audit.date)
                    .filter { it.isNotBlank() }.joinToString(" · ")

            val local = downloaded[audit.id]
            // The local summary's counts take precedence over the counts from the server.
            val total = local?.total ?: audit.itemsCount
            val checked = local?.checked ?: audit.checkedCount
            val progressRow = view.findViewById<View>(R.id.progress_row)
            // The total > 0 guard prevents division by zero and hides the row when there is no
            // count.
            if (total != null && total > 0) {
                progressRow.visibility = View.VISIBLE
                // Integer percent, e.g. 7 checked of 9 gives 700 / 9 = 77; a null checked count
                // counts as 0.
                view.findViewById<ProgressBar>(R.id.bar).progress = ((checked ?: 0) * 100) / total
                view.findViewById<TextView>(R.id.progress).text =
                    getString(R.string.audit_card_progress, checked ?: 0, total)
            } else {
                progressRow.visibility = View.GONE
            }

            val chip = view.findViewById<TextView>(R.id.chip)
            // The chip is visible only for audits in downloaded.
            chip.visibility = if (local != null) View.VISIBLE else View.GONE
            chip.text = getString(R.string.downloaded_mark)
            chip.setTextColor(Ui.color(ctx, R.attr.vsPositive))

            return view
        }
    }
}
