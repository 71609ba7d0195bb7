package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Sessão persistida: usuário, assinatura e momento do salvamento. */
@Serializable
internal data class PersistedSession(
    val user: CloudUser,
    val subscription: SubscriptionState = SubscriptionState(),
    val savedAtEpochMs: Long = 0,
)
