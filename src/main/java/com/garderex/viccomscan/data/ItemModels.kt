package com.garderex.viccomscan.data

import org.json.JSONObject

/** Null-safe string read: a JSON null stays a real null instead of the literal "null". */
private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k)
