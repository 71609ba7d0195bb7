/*
 * Models a cloud reply listing routers; the defaults let absent JSON keys decode as false, empty
 * or zero.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The gatewayHost field also accepts gateway_host as an alternative JSON key.
 */
@Serializable
data class RoutersResponse(
    val ok: Boolean = false,
    @JsonNames("gateway_host") val gatewayHost: String = "",
    val routers: List<CloudRouter> = emptyList(),
    val count: Int = 0,
)
