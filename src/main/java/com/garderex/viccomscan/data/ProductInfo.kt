package com.garderex.viccomscan.data

/** Довідник номенклатури. */
data class ProductInfo(
    val id: Long,
    val name: String,
    val article: String?,
    val barcode: String?,
    val unit: String?,
)
