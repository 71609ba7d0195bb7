package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Respuesta del servicio al crear un router.
 */
@Serializable
data class CreateRouterResponse(
    val ok: Boolean = false,
    @JsonNames("gateway_host") val gatewayHost: String = "",
    val router: CloudRouter? = null,
    @JsonNames("provision_script") val provisionScript: String = ""
)
