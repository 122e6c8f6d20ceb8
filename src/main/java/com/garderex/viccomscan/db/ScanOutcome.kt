/*
 * Carries a scan result: the matched item, or null, plus whether only an unknown code was logged.
 */
package com.garderex.viccomscan.db

import com.garderex.viccomscan.data.AuditItem

/**
 * queued is true only when no item matched and the raw code was just written to the outbox.
 */
data class ScanOutcome(val item: AuditItem?, val queued: Boolean)
