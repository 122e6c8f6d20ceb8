package com.garderex.viccomscan.data

/** An item's identities: the book units and the entries added during counting. */
data class Identities(
    val trackingMode: String,
    val book: List<BookIdentity>,
    val added: List<NewIdentity>,
    val pool: String?,
)
