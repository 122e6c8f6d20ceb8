/*
 * Holds one page of audit items with its current and last page numbers.
 */
package com.garderex.viccomscan.data

data class ItemPage(val items: List<AuditItem>, val currentPage: Int, val lastPage: Int)
