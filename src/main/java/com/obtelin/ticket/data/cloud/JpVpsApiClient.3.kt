/*
 * Left out of the build: the rest of JpVpsApiClient (bridgeLogin, requireText, isConfigured and
 * the other nested shapes) now stands in JpVpsApiClient.kt. VpsIntervention needs
 * VPS_STATUS_ACTIVE, which is declared nowhere.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import io.ktor.client.HttpClient
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class JpVpsApiClient(
    private val prefs: AppPreferences,
    private val http: HttpClient,
    private val json: Json,
) {
    /**
     * A reply that omits status decodes as VPS_STATUS_ACTIVE.
     */
    @Serializable
    data class VpsIntervention(
        val id: String,
        val title: String = "",
        val description: String = "",
        val notes: String = "",
        val status: String = VPS_STATUS_ACTIVE,
    )
}
