/*
 * Wraps the inventory-audit endpoints as ApiClient extensions that send a query map or JSON body
 * through call and parse the reply into AuditItem, ItemPage, ScanResult, Identities or a status
 * string. Every mutating request carries an idempotency key, which newKey can supply.
 * Item-returning mutations pass the reply through itemBody. refreshItem reuses items instead of
 * fetching a single line.
 */
package com.garderex.viccomscan.data

import java.util.UUID

import org.json.JSONObject

// Inventory-audit endpoints.

/** Fresh per-action idempotency key. */
fun newKey(): String = UUID.randomUUID().toString()

/**
 * Accepts both reply shapes: a nested "data" object is used when present, otherwise the whole
 * reply is read as the item.
 */
private fun itemBody(j: JSONObject): JSONObject = j.optJSONObject("data") ?: j

/**
 * "data" must be an array or getJSONArray throws; a missing "meta" makes both page numbers fall
 * back to the requested page.
 */
fun ApiClient.items(auditId: Long, page: Int, filter: String, search: String, perPage: Int = 50): ItemPage {
    val q = LinkedHashMap<String, String>()
    q["page"] = page.toString()
    q["per_page"] = perPage.toString()
    q["filter"] = filter
    // A blank search is left out; otherwise it is trimmed, so "  42 " is sent as "42".
    if (search.isNotBlank()) q["search"] = search.trim()
    val j = call("GET", "/inventory/audits/$auditId/items", q)
    val arr = j.getJSONArray("data")
    val meta = j.optJSONObject("meta")
    val list = (0 until arr.length()).map { AuditItem.from(arr.getJSONObject(it)) }
    // With no meta, page 3 gives currentPage 3 and lastPage 3, so the caller sees the last page.
    return ItemPage(list, meta?.optInt("current_page", page) ?: page, meta?.optInt("last_page", page) ?: page)
}

/** Re-fetch one line by searching for its product id, then its name; null if neither finds it. */
fun ApiClient.refreshItem(auditId: Long, item: AuditItem): AuditItem? {
    // Only the first 100 hits per term are checked; an id match returns before the name search is
    // sent.
    for (term in listOf(item.product.id.toString(), item.product.name)) {
        val page = items(auditId, 1, "all", term, perPage = 100)
        page.items.firstOrNull { it.id == item.id }?.let { return it }
    }
    return null
}

fun ApiClient.setCount(auditId: Long, itemId: Long, quantity: String?, expected: String?, key: String): AuditItem {
    // A null quantity or expected value is sent as explicit JSON null, not omitted.
    val b = JSONObject()
        .put("quantity", quantity ?: JSONObject.NULL)
        .put("expected_counted_quantity", expected ?: JSONObject.NULL)
    return AuditItem.from(itemBody(call("PUT", "/inventory/audits/$auditId/items/$itemId/count", body = b, idempotencyKey = key)))
}

fun ApiClient.setDiscrepancy(auditId: Long, itemId: Long, reason: String?, note: String?, key: String): AuditItem {
    val b = JSONObject().put("reason", reason ?: JSONObject.NULL).put("note", note ?: JSONObject.NULL)
    return AuditItem.from(itemBody(call("PATCH", "/inventory/audits/$auditId/items/$itemId/discrepancy", body = b, idempotencyKey = key)))
}

fun ApiClient.scan(auditId: Long, input: String, key: String): ScanResult {
    val j = call("POST", "/inventory/audits/$auditId/scan", body = JSONObject().put("input", input), idempotencyKey = key)
    val itemJ = j.optJSONObject("item")
    // A reply flagged matched but carrying no item counts as unmatched.
    val matched = j.optBoolean("matched") && itemJ != null
    return ScanResult(matched, itemJ?.let { AuditItem.from(it) })
}

fun ApiClient.identities(auditId: Long, itemId: Long): Identities {
    val j = call("GET", "/inventory/audits/$auditId/items/$itemId/identities")
    val bookArr = j.optJSONArray("book")
    val newArr = j.optJSONArray("new")
    val mode = j.optString("tracking_mode")
    // A missing "book" or "new" array yields an empty list; "id" or "index" must be numeric or
    // parsing throws.
    val book = (0 until (bookArr?.length() ?: 0)).map { BookIdentity(bookArr!!.getJSONObject(it).getLong("id"), bookArr.getJSONObject(it).optString("label"), bookArr.getJSONObject(it).optBoolean("confirmed")) }
    val new = (0 until (newArr?.length() ?: 0)).map { NewIdentity(newArr!!.getJSONObject(it).getInt("index"), newArr.getJSONObject(it).optString("label")) }
    // Absent or null "pool" both become null, since org.json isNull covers both.
    val pool = if (j.isNull("pool")) null else j.optString("pool")
    return Identities(mode, book, new, pool)
}

fun ApiClient.addIdentity(auditId: Long, itemId: Long, input: String, key: String): AuditItem =
    AuditItem.from(itemBody(call("POST", "/inventory/audits/$auditId/items/$itemId/identities", body = JSONObject().put("input", input), idempotencyKey = key)))

fun ApiClient.setUnit(auditId: Long, itemId: Long, unitId: Long, confirmed: Boolean, key: String): AuditItem =
    AuditItem.from(itemBody(call("PUT", "/inventory/audits/$auditId/items/$itemId/identities/units/$unitId", body = JSONObject().put("confirmed", confirmed), idempotencyKey = key)))

fun ApiClient.removeIdentity(auditId: Long, itemId: Long, index: Int, label: String, key: String): AuditItem =
    AuditItem.from(itemBody(call("POST", "/inventory/audits/$auditId/items/$itemId/identities/new/$index/remove", body = JSONObject().put("expected_label", label), idempotencyKey = key)))

/**
 * Without a "data" object the status is an empty string; reopenAudit behaves the same.
 */
fun ApiClient.completeAudit(auditId: Long, key: String): String =
    call("POST", "/inventory/audits/$auditId/complete", idempotencyKey = key).optJSONObject("data")?.optString("status") ?: ""

fun ApiClient.reopenAudit(auditId: Long, key: String): String =
    call("POST", "/inventory/audits/$auditId/reopen", idempotencyKey = key).optJSONObject("data")?.optString("status") ?: ""
