/*
 * Builds an Audit from a JSON object in which only id is required. The remaining fields are read
 * leniently, and the nested warehouse and category objects are handed to Named.from.
 */
package com.garderex.viccomscan.data

import org.json.JSONObject

data class Audit(
    val id: Long,
    val number: String,
    val status: String,
    val date: String?,
    val description: String?,
    val warehouse: Named?,
    val category: Named?,
    val createdBy: String?,
    val itemsCount: Int?,
    val checkedCount: Int?,
) {
    companion object {
        /**
         * getLong throws JSONException when id is missing or not numeric, while optString turns a
         * missing number or status into an empty string instead of null.
         */
        fun from(o: JSONObject) = Audit(
            id = o.getLong("id"),
            number = o.optString("number"),
            status = o.optString("status"),
            date = o.str("date"),
            description = o.str("description"),
            warehouse = Named.from(o.optJSONObject("warehouse")),
            category = Named.from(o.optJSONObject("category")),
            createdBy = o.str("created_by"),
            itemsCount = o.intOrNull("items_count"),
            checkedCount = o.intOrNull("checked_count"),
        )
    }
}
