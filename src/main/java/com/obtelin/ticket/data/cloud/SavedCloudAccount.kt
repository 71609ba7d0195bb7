package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Compte cloud enregistré. */
@Serializable
data class SavedCloudAccount(
    val userId: String,
    val email: String,
    val displayName: String,
    val token: String,
)
