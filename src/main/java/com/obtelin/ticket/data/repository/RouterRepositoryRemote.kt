/*
 * Remote access of the active router through the account's VPS: activation (local checks, a cloud
 * router and its enrollment script, install over the LAN, wait for the tunnel, SSTP fallback, an
 * authenticated API session through the gateway), the remote state of the router, its removal and
 * a technical report. The router is reached over its LAN address with a client of its own during
 * activation; every VPS call goes through vps { }. The gateway is the VPS's own host, and its
 * redirected ports reach the router's services through the tunnel.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.VpsEnrollmentResponse
import com.obtelin.ticket.data.routeros.RouterOsApiClient
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.sanitizeGatewayHost
import com.obtelin.ticket.platform.probePort
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/** The router tables where the enrollment installs its objects, each tagged "obtelin-…". */
private val REMOTE_TABLES = listOf(
    "/interface/sstp-client", "/interface/ovpn-client", "/interface/wireguard/peers",
    "/ip/address", "/ip/firewall/filter", "/system/scheduler", "/user",
)

/** Throws when another router became active since [session] started. */
internal fun RouterRepository.requireProvisioningSite(session: LocalProvisioningSession) {
    check(activeRouter?.id == session.routerId) { "Le site actif a changé" }
}

/** A previous installation is removed first, so the new one starts from a clean router. */
internal suspend fun RouterRepository.detectRemoteConfig(session: LocalProvisioningSession) {
    requireProvisioningSite(session)
    if (!inspectLocalRemoteConfig(session.client).present) return
    removeLocalRemoteConfig(session.client, REMOTE_TABLES, validateSite = { requireProvisioningSite(session) })
    session.client.listTable("/ip/route").getOrThrow().filter { it["comment"].orEmpty().startsWith("jpc-route-") }
        .forEach { row -> row[".id"]?.let { session.client.removeRow("/ip/route", it).getOrThrow() } }
}

/**
 * The account's router for [routerId] with a fresh enrollment command for RouterOS [rosVersion]:
 * renewed when the account already knows the router, else created under its registration key.
 */
internal suspend fun RouterRepository.prepareRemoteEnrollment(routerId: String, rosVersion: String): Result<VpsEnrollmentResponse> {
    val router = getRouter(routerId) ?: return Result.failure(RemoteActivationException("Sélectionnez un routeur."))
    val key = router.remoteRegistrationKey()
    val known = prefs.vpsRouterId(routerId) ?: vps { listRouters(includeArchived = false) }.getOrNull()
        ?.firstOrNull { it.externalKey == key || it.externalKey == routerId }?.id?.toString()
    if (known != null) {
        val renewed = vps { renewEnrollment(known, rosVersion) }
        if (renewed.isSuccess) return renewed.onSuccess { prefs.setVpsRouterId(routerId, known) }
    }
    return vps { createRouter(router.displayIdentity(), rosVersion, key) }.map {
        prefs.setVpsRouterId(routerId, it.router.id.toString())
        VpsEnrollmentResponse(it.enrollCommand, it.expiresInMinutes)
    }
}

/** Installs the downloaded script over the LAN session and waits for the router to log its end. */
internal suspend fun RouterRepository.installDownloadedEnrollment(script: String, session: LocalProvisioningSession) =
    installEnrollmentScript(session.client, script, "obtelin-installed-${session.routerId}") { requireProvisioningSite(session) }

/** Switches the router to the SSTP tunnel that the enrollment installed disabled. */
internal suspend fun RouterRepository.enableSstpFallback(session: LocalProvisioningSession) =
    enableCompatibleSstp(session.client) { requireProvisioningSite(session) }

/**
 * Waits up to [timeoutMs] until the account's VPS sees the router's tunnel and the gateway's API
 * port answers; the gateway and its ports are saved on the router meanwhile.
 */
internal suspend fun RouterRepository.waitForRemotePath(timeoutMs: Long, routerId: String): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        val router = getRouter(routerId) ?: return false
        if (router.id == activeRouter?.id) runCatching { syncVpnFromCloud() }
        val endpoint = getRouter(routerId)?.let { r -> r.vpnHost()?.let { it to r.remoteApiPort } }
        if (endpoint != null && endpoint.second > 0 && probePort(endpoint.first, endpoint.second, 2_000)) return true
        delay(1_000)
    }
    return false
}

internal suspend fun RouterRepository.primaryRemotePath(session: LocalProvisioningSession): Boolean =
    activateRemoteWaitShort(session)

/** The SSTP tunnel, then the longer wait for the gateway. */
internal suspend fun RouterRepository.fallbackRemotePath(session: LocalProvisioningSession): Boolean {
    activateRemoteSstpFallback(session)
    return activateRemoteWaitLong(session)
}

/** True when an authenticated API session through the gateway meets the same router. */
internal suspend fun RouterRepository.confirmRemoteSession(session: LocalProvisioningSession): Boolean {
    requireProvisioningSite(session)
    val router = getRouter(session.routerId) ?: return false
    val live = fetchRouterIdentity(router.remoteApiVerificationTarget()) ?: return false
    return router.acceptsEndpointIdentity(router.vpnHost().orEmpty(), live)
}

/**
 * Activates remote access on the active router: local checks, enrollment with the VPS, install,
 * then the remote confirmation; each stage is reported to [progress].
 */
suspend fun RouterRepository.activateRemoteAccess(progress: (RemoteAccessProgress) -> Unit): RemoteAccessOutcome {
    val router = activeRouter ?: throw RemoteActivationException("Sélectionnez un routeur.")
    val client = SmartMikrotikClient(RouterOsApiClient(), RouterOsClient())
    val session = LocalProvisioningSession(router.id, client)
    val capabilities = Ref.ObjectRef<VpnDeviceCapabilities?>()
    val version = Ref.ObjectRef<String?>()
    return try {
        runRemoteAccessWorkflow(
            checkLocal = {
                client.connect(router.provisioningLanTarget())
                activateRemoteDevice(session, capabilities, version)
            },
            prepare = { activateRemoteEnrollment(session, version, capabilities) },
            install = { script -> activateRemoteInstall(session, script) },
            verify = { confirmRemoteAccess(session, capabilities.element!!) },
            progress = progress,
        )
    } finally {
        client.disconnect()
    }
}

/** True while the active router still holds remote-access objects of the app. */
suspend fun RouterRepository.fetchRemoteAccessState(): Result<Boolean> = runCatching {
    ensureConnected()
    inspectLocalRemoteConfig(client).present
}

/** Removes the router-side remote configuration of [router] and forgets its gateway here. */
suspend fun RouterRepository.resetRemoteAccess(router: RouterConfig) {
    check(activeRouter?.id == router.id) { "Le site actif a changé" }
    removeRemoteConfig().getOrThrow()
    saveRouter(router.copy(useRemote = false, remoteHost = "", remoteApiPort = 0, remoteWinboxPort = 0, remoteSshPort = 0, remoteWebPort = 0))
}

/** A plain-text report of the active router's remote access, for support. */
suspend fun RouterRepository.remoteDiagnosticReport(): String {
    val router = activeRouter ?: return "Aucun routeur sélectionné"
    val cloud = prefs.vpsRouterId(router.id)?.let { vps { getRouter(it) }.getOrNull() }
    return buildString {
        appendLine("Routeur : ${router.displayLabel()} (${router.host})")
        appendLine("Passerelle : ${router.vpnEndpoint(RouterProtocol.API) ?: "aucune"}")
        diagnoseRemoteAccess().onSuccess {
            appendLine("Internet : ${if (it.internetOk) "oui" else "non"} · NAT : ${it.natKind} · adresse publique : ${it.publicAddress.ifBlank { "—" }}")
        }.onFailure { appendLine("Diagnostic impossible : ${safeProvisionDetail(it.message.orEmpty())}") }
        fetchRemoteAccessState().onSuccess { appendLine("Configuration distante sur le routeur : ${if (it) "présente" else "absente"}") }
        appendLine("Serveur : ${cloud?.let { "${it.status}${it.activeTransport?.let { t -> " ($t)" }.orEmpty()}" } ?: "routeur inconnu du compte"}")
        val reach = checkReachability(router)
        append("Joignable : local ${if (reach.local) "oui" else "non"} · distant ${if (reach.remote) "oui" else "non"}")
    }
}

/** The VPS's own host, which the phone reaches and which forwards to the routers' tunnels. */
internal fun RouterRepository.vpsGatewayHost(): String =
    sanitizeGatewayHost(prefs.vpsEdgeUrl ?: prefs.vpsApiBaseUrl.orEmpty())
