package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * 路由暴露的网络服务。
 *
 * @param id 服务原始 id
 * @param name 服务名
 * @param port 监听端口（字符串）
 * @param disabled 是否已被禁用
 */
@Serializable
data class RouterService(
    val id: String,
    val name: String,
    val port: String = "",
    val disabled: Boolean = false
)
