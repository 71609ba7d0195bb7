/*
 * Holds the data shapes exchanged with the JP VPS service and a client that calls it over Ktor and
 * decodes JSON replies with kotlinx.serialization. startDiscoveryRun posts a JSON body and decodes
 * the started run. discoverDevices tries a direct GET first. If that GET is unreachable, it sets
 * the shared companion relay deadline, repeats the same GET, and clears the deadline if the second
 * try also fails in a relay-like way. Failures travel as Result values, except cancellation, which
 * is rethrown.
 *
 * Left out of the build: discoverDevices now stands in JpVpsApiClient.kt. What remains needs
 * postCapped, recoverUnreachable, relayUrl, VpsStartedDiscoveryRun and VpsStartDiscoveryBody,
 * declared nowhere, and this VpsDiscovered clashes with the one in VpsDiscovered.kt.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

data class VpsOltPortBinding(val portNo: Int, val portLabel: String?)

@Serializable
data class VpsDiscoveredOlt(
    val nickname: String?,
    val transport: String,
    val host: String,
    val snmpVersion: Int?,
    val snmpPort: Int?,
    val snmpCommunity: String?,
    val snmpUsername: String?,
    val snmpV3Level: String?,
    val snmpV3AuthProtocol: String?,
    val snmpV3PrivProtocol: String?,
    val managedBy: String?,
    val onuCountEstimate: Int?,
) {
    /**
     * Turns every nullable field into a string, using an empty string for null, so that each key
     * always has a value; for example, snmpVersion 2 becomes "2" and a null snmpPort becomes "".
     * The transport value goes under the key "mgmtTransport" and onuCountEstimate under
     * "onuCount". managedBy is not included.
     */
    fun toDraftFields() = mapOf(
        "nickname" to (nickname ?: ""),
        "mgmtTransport" to transport,
        "host" to host,
        "snmpVersion" to (snmpVersion?.toString() ?: ""),
        "snmpPort" to (snmpPort?.toString() ?: ""),
        "snmpCommunity" to (snmpCommunity ?: ""),
        "snmpUsername" to (snmpUsername ?: ""),
        "snmpV3Level" to (snmpV3Level ?: ""),
        "snmpV3AuthProtocol" to (snmpV3AuthProtocol ?: ""),
        "snmpV3PrivProtocol" to (snmpV3PrivProtocol ?: ""),
        "onuCount" to (onuCountEstimate?.toString() ?: ""),
    )
}

@Serializable
data class VpsDiscovered(
    val olts: List<VpsDiscoveredOlt>,
    val fancomUrl: String?,
    val runId: String?,
    val vendored: Boolean,
)

data class VpsAlarm(
    val id: String,
    val code: String,
    val severity: String,
    val ruleLabel: String,
    val activeAt: String,
    val acknowledged: Boolean,
    val message: String?,
)

/**
 * smtpPasswordSet is a flag only, so this type never carries the SMTP password itself.
 */
data class VpsSettings(
    val companyName: String,
    val routerName: String,
    val smtpHost: String,
    val smtpPort: Int,
    val smtpEncryption: String,
    val smtpUsername: String,
    val smtpPasswordSet: Boolean,
    val fromName: String,
    val fromEmail: String,
    val notificationEmails: String,
)

/**
 * The out variance, together with Nothing in the two failure cases, lets NotSignedIn and
 * RequestFailed be assigned to a VpsCallResult of any value type.
 */
sealed class VpsCallResult<out T> {
    data class Success<T>(val value: T) : VpsCallResult<T>()
    data object NotSignedIn : VpsCallResult<Nothing>()
    data class RequestFailed(val message: String) : VpsCallResult<Nothing>()
}

class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {
    /**
     * Starts a discovery run and returns its run id without waiting for the run to finish. The
     * caller then polls [getDiscoveryRun]. The optional [discoveredOltId] links the run to an
     * already-created OLT row.
     */
    suspend fun startDiscoveryRun(
        routerId: String,
        ip: String,
        fancomBaseUrl: String,
        credName: String,
        family: String?,
        transport: String?,
        vendor: String?,
        model: String?,
        discoveredOltId: String? = null,
    ): Result<VpsStartedDiscoveryRun> = runCatching {
        // The response text is decoded into VpsStartedDiscoveryRun, so a body with an unexpected
        // shape fails inside runCatching instead of being thrown to the caller.
        json.decodeFromString(
            VpsStartedDiscoveryRun.serializer(),
            requireText(http.postCapped(url("/discovery-runs")) {
                bearer()
                contentType(ContentType.Application.Json)
                // The body is encoded to a JSON string by hand, and the content type on the line
                // above tells the server how to read it.
                setBody(json.encodeToString(VpsStartDiscoveryBody(
                    routerId, ip, fancomBaseUrl, credName, family, transport, vendor, model, discoveredOltId)))
            }),
        )
    }.recoverUnreachable()

    /**
     * Client-side pre-check of whether the relay can be used: true when a relay URL is configured.
     */
    private fun isRelayEligible(): Boolean = Companion.relayUrl()?.isNotEmpty() == true

}
