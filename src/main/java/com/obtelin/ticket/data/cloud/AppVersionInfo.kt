package com.obtelin.ticket.data.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * App版本更新資訊
 */
@Serializable
data class AppVersionInfo(
    @SerialName("version_code") val versionCode: Long = 0,
    @SerialName("version_name") val versionName: String = "",
    /** Android APK 下載 URL */
    @SerialName("apk_url") val apkUrl: String = "",
    /** iOS IPA 下載 URL */
    @SerialName("ipa_url") val ipaUrl: String = "",
    /** iOS 安裝入口 URL */
    @SerialName("ios_install_url") val iosInstallUrl: String = "",
    val changelog: String = "",
    @SerialName("is_forced") val isForced: Boolean = false,
    @SerialName("min_supported_code") val minSupportedCode: Long = 0,
    @SerialName("file_size") val fileSize: Long = 0,
    val sha256: String = "",
    @SerialName("ios_file_size") val iosFileSize: Long = 0,
    @SerialName("ios_sha256") val iosSha256: String = ""
)
