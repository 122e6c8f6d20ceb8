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
         * Only id is required: getLong throws JSONException when it is absent. A missing number or
         * status becomes an empty string through optString.
         */
        fun from(o: JSONObject) = Audit(
            id = o.getLong("id"),
            number = o.optString("number"),
            status = o.optString("status"),
            date = str(o, "date"),
            description = str(o, "description"),
            warehouse = Named.from(o.optJSONObject("warehouse")),
            category = Named.from(o.optJSONObject("category")),
            createdBy = str(o, "created_by"),
            itemsCount = intOrNull(o, "items_count"),
            checkedCount = intOrNull(o, "checked_count"),
        )
    }
}
