package com.garderex.viccomscan.data

import org.json.JSONObject

/** Null-safe string read: a JSON null stays null (not the literal "null"). */
internal fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k)
/** Null-safe int read: null/absent stays null. */
internal fun JSONObject.intOrNull(k: String): Int? = if (isNull(k) || !has(k)) null else optInt(k)
