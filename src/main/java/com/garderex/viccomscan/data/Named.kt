/*
 * Parses an id-name pair; a null object yields null, a missing id throws.
 */
package com.garderex.viccomscan.data

import org.json.JSONObject

data class Named(val id: Long, val name: String) {
    companion object {
        fun from(o: JSONObject?): Named? = o?.let { Named(it.getLong("id"), it.optString("name")) }
    }
}
