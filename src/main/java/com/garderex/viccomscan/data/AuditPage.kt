/*
 * One page of audits with its page position; total defaults to zero.
 */
package com.garderex.viccomscan.data

data class AuditPage(
    val items: List<Audit>,
    val currentPage: Int,
    val lastPage: Int,
    val total: Int = 0,
)
