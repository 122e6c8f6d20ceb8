/*
 * Holds a match flag together with an optional audit item.
 */
package com.garderex.viccomscan.data

data class ScanResult(
    val matched: Boolean,
    val item: AuditItem?,
)
