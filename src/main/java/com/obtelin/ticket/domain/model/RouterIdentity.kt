package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Identité du routeur.
 */
@Serializable
data class RouterIdentity(
    val identity: String,
    val version: String,
    val boardName: String? = null,
    /** Numéro de série ; "" par défaut. */
    val serialNumber: String = "",
    /** Identifiant système ; "" par défaut. */
    val systemId: String = "",
)
