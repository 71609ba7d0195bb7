package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Resposta simples com apenas o indicador `ok`. */
@Serializable
data class SimpleOk(val ok: Boolean = true)
