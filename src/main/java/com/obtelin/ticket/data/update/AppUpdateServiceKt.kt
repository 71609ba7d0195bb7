@file:JvmName("AppUpdateServiceKt")

package com.obtelin.ticket.data.update

import com.obtelin.ticket.data.cloud.AppVersionInfo
import com.obtelin.ticket.platform.isIosPlatform

/** The URL the client should download for this platform's artifact. */
fun AppVersionInfo.clientInstallUrl(): String =
    if (isIosPlatform()) iosInstallUrl.ifBlank { ipaUrl } else apkUrl

/** Integrity hash for the client artifact on this platform. */
fun AppVersionInfo.clientInstallSha(): String =
    if (isIosPlatform()) iosSha256.ifBlank { sha256 } else sha256

/** Advertised size for the client artifact on this platform. */
fun AppVersionInfo.clientInstallSize(): Long =
    if (isIosPlatform() && iosFileSize > 0) iosFileSize else fileSize
