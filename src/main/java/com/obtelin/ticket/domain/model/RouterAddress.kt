package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Une adresse IP configurée sur un équipement MikroTik.
 */
@Serializable
data class RouterAddress(
    /** Adresse (`address`). */
    val address: String,
    /** Réseau auquel l'adresse se rapporte (`network`). */
    val network: String = "",
    /** Nom de l'interface (`iface`). */
    val iface: String = "",
    /** Adresse désactivée côté équipement (`disabled`). */
    val disabled: Boolean = false,
    /** Adresse créée dynamiquement (`dynamic`). */
    val dynamic: Boolean = false,
    /** Commentaire (`comment`). */
    val comment: String = "",
)
