package com.garderex.viccomscan.data

import com.garderex.viccomscan.BuildConfig

/**
 * A minVersionCode above this build's version code makes the update mandatory.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val minVersionCode: Int,
    val notes: String?,
) {
    val mandatory: Boolean get() = BuildConfig.VERSION_CODE < minVersionCode
}
