package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * 建立 router 的參數。
 * - [name]：顯示名稱。
 * - [address] / [adminUsername] / [adminPassword]：選填，預設為空字串。
 */
@Serializable
data class CreateRouterRequest(
    val name: String,
    val address: String = "",
    val adminUsername: String = "",
    val adminPassword: String = "",
)
