/*
 * Pairs one Audit with its Summary as a single value.
 */
package com.garderex.viccomscan.data

data class AuditDetail(val audit: Audit, val summary: Summary)
