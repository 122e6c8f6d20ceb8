package com.garderex.viccomscan.data

/**
 * A minVersionCode of 605 or more makes the update mandatory.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val minVersionCode: Int,
    val notes: String?,
) {
    // 604 is this build's version code
    val mandatory: Boolean get() = 604 < minVersionCode
}
