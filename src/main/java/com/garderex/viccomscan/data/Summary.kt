/*
 * Maps the server's item counters and progress percent into Summary; absent or non-numeric fields
 * read as 0.
 */
package com.garderex.viccomscan.data

import org.json.JSONObject

data class Summary(
    val total: Int,
    val checked: Int,
    val unchecked: Int,
    val discrepancies: Int,
    val matched: Int,
    val progress: Int,
) {
    companion object {
        fun from(o: JSONObject) = Summary(
            o.optInt("total_items"), o.optInt("checked_items"), o.optInt("unchecked_items"),
            o.optInt("discrepancies"), o.optInt("matched"), o.optInt("progress_percent"),
        )
    }
}
