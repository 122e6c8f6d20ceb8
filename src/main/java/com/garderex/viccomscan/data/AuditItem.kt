/*
 * Parses one audit line from JSON into an AuditItem. It flattens the nested product and identities
 * objects and keeps the whole object as raw JSON text. parse takes a string and from takes an
 * already parsed object. Both throw JSONException on malformed text or a missing id.
 */
package com.garderex.viccomscan.data

import org.json.JSONException
import org.json.JSONObject

data class AuditItem(
    val id: Long,
    val product: ProductInfo,
    val trackingMode: String,
    val bookQuantity: String,
    val countedQuantity: String?,
    val difference: String,
    val isChecked: Boolean,
    val hasDiscrepancy: Boolean,
    val reason: String?,
    val note: String?,
    val identitiesBook: Int?,
    val identitiesConfirmed: Int?,
    /** Raw JSON of the item. */
    val raw: String,
) {
    /** True for the serial and single_key tracking modes. */
    val isSerialized: Boolean
        get() = trackingMode == "serial" || trackingMode == "single_key"

    /** False for the bulk tracking mode. */
    val hasIdentities: Boolean
        get() = trackingMode != "bulk"

    companion object {
        @Throws(JSONException::class)
        fun from(o: JSONObject): AuditItem {
            // A missing product object still yields a ProductInfo, with id 0 and an empty name.
            val p = o.optJSONObject("product")
            // When identities is absent, both counts stay null. When it is present but a key is
            // missing, optInt gives 0.
            val ids = o.optJSONObject("identities")
            // tracking_mode defaults to bulk, so an item without it reports both isSerialized and
            // hasIdentities as false.
            return AuditItem(
                id = o.getLong("id"),
                product = ProductInfo(
                    id = p?.optLong("id") ?: 0,
                    name = p?.optString("name") ?: "",
                    article = p?.str("article"),
                    barcode = p?.str("barcode"),
                    unit = p?.str("unit"),
                ),
                trackingMode = o.optString("tracking_mode", "bulk"),
                bookQuantity = o.optString("book_quantity", "0"),
                countedQuantity = o.str("counted_quantity"),
                difference = o.optString("difference", "0"),
                isChecked = o.optBoolean("is_checked"),
                hasDiscrepancy = o.optBoolean("has_discrepancy"),
                reason = o.str("discrepancy_reason"),
                note = o.str("note"),
                identitiesBook = ids?.optInt("book_count"),
                identitiesConfirmed = ids?.optInt("confirmed_count"),
                raw = o.toString(),
            )
        }

        @Throws(JSONException::class)
        fun parse(json: String) = from(JSONObject(json))
    }
}
