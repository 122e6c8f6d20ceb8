package com.garderex.viccomscan.db

import org.json.JSONObject

/**
 * One outbox row. Counting creates it as "pending", with code and detail null.
 */
data class Op(
    val seq: Long, val auditId: Long,
    val opId: String,
    val type: String,            // scan | count | discrepancy | add_identity | remove_identity | unit
    val payload: JSONObject,
    val occurredAt: String,      // ISO-8601 UTC
    val itemId: Long?,           // позиція, якої стосується
    val state: String,
    val code: String?, val detail: String?)
