package com.obtelin.ticket.data.update

import com.obtelin.ticket.data.cloud.AppVersionInfo

/** Result of an update check. */
data class AppUpdateInfo(
    val remote: AppVersionInfo,
    val currentCode: Long,
    /** True when the release is marked forced or this build is below the minimum supported version. */
    val forced: Boolean,
    val autoInstall: Boolean = false,
)
