package com.garderex.viccomscan.data

/** An entry of the "book" list in an item's identities; confirmed once it was found. */
data class BookIdentity(val id: Long, val label: String, val confirmed: Boolean)
