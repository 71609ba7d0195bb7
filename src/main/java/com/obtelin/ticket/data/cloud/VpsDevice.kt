package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** 所有字段都有默认值，宽松解析缺字段不抛异常 */
@Serializable
data class VpsDevice(
    val id: Int = 0,
    val name: String = "",
    val ip: String = "",
    val port: Int = 80,
    val scheme: String = "http",
    val publicPort: Int = 0,
    val url: String = "",
    val host: String = "",
    val httpUrl: String? = null,
    val httpsUrl: String? = null
)
