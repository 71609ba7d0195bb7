package com.obtelin.ticket.data.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of an app ping request. */
@Serializable
data class AppPingRequest(
    @SerialName("install_id")   val installId: String,
    val platform: String,
    @SerialName("version_code") val versionCode: Long,
    @SerialName("version_name") val versionName: String,
    @SerialName("os_version")   val osVersion: String,
    @SerialName("device_model") val deviceModel: String,
    val routers: Int,
    @SerialName("signed_in")    val signedIn: Boolean,
)
