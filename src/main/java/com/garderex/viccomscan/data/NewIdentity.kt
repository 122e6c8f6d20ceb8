package com.garderex.viccomscan.data

/** An entry of the "new" list in an item's identities. */
data class NewIdentity(val index: Int, val label: String)
