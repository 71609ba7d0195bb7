/*
 * Serializable request body identifying a router to delete, by name or id.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys still decode.
 */
@Serializable
data class DeleteRouterRequest(
    val action: String = "delete",
    val name: String = "",
    val id: String = ""
)
