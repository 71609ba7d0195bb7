/*
 * Supports provisioning a RouterOS router for remote access over a VPN tunnel. It inspects the
 * router's managed interfaces, device mode and account permissions, and builds LAN-side and
 * tunnel-side copies of a RouterConfig. It enables the installed SSTP fallback, removes managed
 * rows, and turns failures into French user messages. Every router call goes through
 * MikrotikClient and returns a Result; getOrThrow makes the first failure stop the sequence. The
 * validateSite callbacks run before each read or write, so a throw from them aborts the work
 * midway.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.VpsAuthException
import com.obtelin.ticket.data.cloud.VpsHttpException
import com.obtelin.ticket.data.cloud.VpsUnreachableException
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.domain.model.isVpsOwnServicePort
import java.util.concurrent.CancellationException

/** Enables the SSTP fallback that is already installed on the router. */
internal suspend fun enableCompatibleSstp(client: MikrotikClient, validateSite: () -> Unit) {
    // Called before each read and write, so a throw here stops the sequence before the next
    // change; writes already made stay in place.
    validateSite()
    // The client is looked up by exact name, and a missing row fails before anything is written.
    val sstp = client.listTable("/interface/sstp-client", mapOf("name" to "jpc-sstp")).getOrThrow()
        .firstOrNull()?.get(".id")
        ?: throw RemoteActivationException(
            "Le client SSTP de repli n’est pas installé.",
        )
    val routes = client.listTable("/ip/route").getOrThrow()
    // singleOrNull returns null for zero matches and also for two or more, so duplicated
    // jpc-route-sstp rows abort too.
    val route = routes.singleOrNull { it["comment"] == "jpc-route-sstp" }
        ?.get(".id")
        ?: throw RemoteActivationException(
            "La route de repli SSTP est absente ou ambiguë. Vérifiez la configuration VPN.",
        )
    // Enable the SSTP client and its route, then disable the other tunnels' routes.
    validateSite()
    // The SSTP client and its route are enabled before the jpc-route-wg and jpc-route-ovpn routes
    // are disabled.
    client.setRow("/interface/sstp-client", sstp, mapOf("disabled" to "no")).getOrThrow()
    validateSite()
    client.setRow("/ip/route", route, mapOf("disabled" to "no")).getOrThrow()
    // Works from the route list read earlier, so routes added after that read are left alone; rows
    // without an .id are skipped.
    routes.filter { it["comment"] in setOf("jpc-route-wg", "jpc-route-ovpn") }
        .forEach {
            validateSite()
            val id = it[".id"] ?: return@forEach
            client.setRow(
                "/ip/route",
                id,
                mapOf("disabled" to "yes"),
            ).getOrThrow()
        }
}

internal suspend fun inspectVpnDeviceCapabilities(client: MikrotikClient):
    VpnDeviceCapabilities {
        // Not unwrapped at once, because some failures here mean only that the menu is absent.
        val result = client.listTable("/system/device-mode")
        val error = result.exceptionOrNull()
        // Cancellation is rethrown so it is never turned into a default result or a user message.
        if (error is CancellationException) throw error
        if (error != null) {
            val message = error.message.orEmpty().lowercase()
            // A command-not-found reply means this RouterOS has no device-mode menu, and
            // default-constructed capabilities are returned.
            if (listOf("no such command", "bad command name", "unknown command")
                .any { it in message }
            ) {
                return VpnDeviceCapabilities()
            }
            // Any other read error aborts, and its text is masked by safeProvisionDetail first.
            throw RemoteActivationException(
                "Lecture du mode appareil impossible : ${
                    safeProvisionDetail(error.message.orEmpty())}. Aucun nouvel enrôlement lancé.",
            )
        }
        val row = result.getOrThrow().firstOrNull()
            ?: return VpnDeviceCapabilities()
        // A flagged value of "yes" or "true" aborts, and the device mode is never changed here.
        if (row["flagged"] in setOf("yes", "true")) {
            throw RemoteActivationException(
                "Le MikroTik signale une configuration suspecte (flagged). Vérifiez sa configuration localement avant d’activer le VPN ; aucune modification automatique du mode n’est effectuée.",
            )
        }
        // The scheduler counts as disallowed only for exactly "no" or "false"; a missing key
        // (null) counts as allowed.
        return VpnDeviceCapabilities(
            automaticFailover = row["scheduler"] !in setOf("no", "false"),
        )
    }

/**
 * Uses the router's own live-identity check first. If that fails, an ambiguous LAN refuses
 * outright. Otherwise the host alone may confirm identity only when no other fleet entry shares
 * that host after trimming and ignoring case; for example, "Router.lan" and " router.lan" count as
 * the same host and give false.
 */
internal fun acceptsLocalProbeIdentity(
    router: RouterConfig,
    live: RouterIdentity,
    fleet: List<RouterConfig>,
): Boolean {
    if (router.acceptsLiveIdentity(live, fleet)) return true
    if (router.ambiguousLan) return false
    val duplicateHost = fleet.any {
        it.id != router.id && it.host.trim().equals(router.host.trim(), ignoreCase = true)
    }
    return !duplicateHost && router.acceptsEndpointIdentity(router.host, live)
}

/**
 * Masks secrets in three passes, then cuts the result to 350 characters. For example, password="a
 * b" becomes password=[masqué], with the key keeping its original case through $1. URLs and any
 * run of 43 base64 characters followed by "=" are also replaced.
 */
internal fun safeProvisionDetail(message: String): String =
    message
        .replace(
            Regex("""(?i)(password|private-key|preshared-key|token)\s*[=:]\s*("[^"]*"|[^\s;]+)"""),
            "$1=[masqué]",
        )
        .replace(Regex("""https?://[^\s"]+"""), "[adresse masquée]")
        .replace(Regex("""[A-Za-z0-9+/]{43}="""), "[clé masquée]")
        .take(350)

/**
 * Picks the first non-blank source: serial number, then system id, then the app id. Any character
 * outside letters, digits and :._- becomes "_", and the result is capped at 160 characters. For
 * example, a serial of " AB 12 " gives "serial:AB_12".
 */
internal fun RouterConfig.remoteRegistrationKey(): String {
    val raw = when {
        serialNumber.isNotBlank() -> "serial:${serialNumber.trim()}"
        systemId.isNotBlank() -> "license:${systemId.trim()}"
        else -> "app:$id"
    }
    return raw.replace(Regex("""[^A-Za-z0-9:._-]"""), "_").take(160)
}

internal fun RouterConfig.provisioningLanTarget(): RouterConfig {
    // require throws IllegalArgumentException with this message when the host is blank.
    require(host.isNotBlank()) { "Adresse LAN manquante. Renseignez l’adresse locale du routeur." }
    // Clears the remote settings; an unpinned connection is allowed only without a strong fingerprint.
    return copy(
        remoteHost = "",
        useTls = false,
        vpnProtocol = "",
        remoteApiPort = 0,
        remoteWinboxPort = 0,
        remoteWebPort = 0,
        remoteSshPort = 0,
        vpnPublicKey = "",
        verifiedIdentity = false,
        allowUnpinnedTransition = !hasStrongFingerprint(),
    )
}

/**
 * Builds a copy that reaches the router only through the tunnel host over TLS. It fails when
 * vpnHost() is null or when the port is outside 1..65535 or reserved by isVpsOwnServicePort. The
 * unpinned transition is always off here.
 */
internal fun RouterConfig.remoteApiVerificationTarget(): RouterConfig {
    val tunnelHost = vpnHost() ?: throw RemoteActivationException("Adresse de passerelle VPN manquante.")
    require(remoteApiPort in 1..65535 && !isVpsOwnServicePort(remoteApiPort)) {
        "Port API distant invalide."
    }
    return copy(
        host = "",
        remoteHost = tunnelHost,
        useTls = true,
        vpnProtocol = "",
        vpnPublicKey = "",
        verifiedIdentity = false,
        allowUnpinnedTransition = false,
    )
}

internal suspend fun inspectLocalRemoteConfig(client: MikrotikClient): RemoteConfigPresence {
    // A row counts as managed by one of the four names, by the exact comment "obtelin", or by a
    // comment starting with "obtelin-".
    val managedRows = client.listTable("/interface").getOrThrow().filter { row ->
        row["name"] in setOf("wg-obtelin", "jpc-wg", "jpc-ovpn", "jpc-sstp") ||
            row["comment"] == "obtelin" ||
            row["comment"].orEmpty().startsWith("obtelin-")
    }
    return RemoteConfigPresence(
        present = managedRows.isNotEmpty(),
        wgInterface = managedRows.any { it["name"] in setOf("wg-obtelin", "jpc-wg") },
        objectCount = managedRows.size,
    )
}

internal suspend fun ensureRemoteProvisioningPermissions(
    client: MikrotikClient,
    username: String,
) {
    // The account is matched by exact name, and a missing row aborts.
    val user = client.listTable("/user", mapOf("name" to username)).getOrThrow().firstOrNull()
        ?: throw RemoteActivationException(
            "Le compte RouterOS n’a pas pu être vérifié. Utilisez un compte administrateur pour l’activation initiale.",
        )
    val group = user["group"].orEmpty()
    // Splits the comma-separated policy string. A missing group row gives an empty set, and a
    // negated entry such as "!write" does not equal "write", so both fail the check below.
    val policies = client.listTable("/user/group", mapOf("name" to group)).getOrThrow()
        .firstOrNull()?.get("policy").orEmpty()
        .split(',').map { it.trim() }.toSet()
    val required = setOf("read", "write", "policy", "test", "sensitive")
    // All five policies must be present; a missing one aborts before any change is made.
    if (!policies.containsAll(required)) {
        throw RemoteActivationException(
            "Ce compte ne peut pas installer le VPN et son compte de gestion. Utilisez un compte administrateur RouterOS pour cette activation ; aucun nouveau routeur cloud n’a été créé.",
        )
    }
}

internal suspend fun removeLocalRemoteConfig(
    client: MikrotikClient,
    tables: List<String>,
    validateSite: () -> Unit,
): Int {
    // Only wireguard tables accept a missing-command reply as an empty result; other read errors
    // throw from getOrThrow.
    suspend fun rows(table: String): List<Map<String, String>> {
        validateSite()
        val result = client.listTable(table)
        val error = result.exceptionOrNull()
        if (error is CancellationException) throw error
        val message = error?.message.orEmpty().lowercase()
        // A router without the WireGuard menu has nothing to remove there.
        val absent = table.startsWith("/interface/wireguard") && listOf(
            "no such command",
            "bad command name",
            "unknown command",
        ).any(message::contains)
        if (absent) return emptyList()
        return result.getOrThrow()
    }
    // All targets are gathered before any removal, so a read failure aborts with nothing removed.
    val targets = buildList {
        tables.forEach { table ->
            rows(table).filter { it["comment"].orEmpty().startsWith("obtelin-") }
                .mapNotNull { it[".id"] }.forEach { add(table to it) }
        }
        rows("/interface/wireguard").filter { it["name"] == "wg-obtelin" }
            .mapNotNull { it[".id"] }.forEach { add("/interface/wireguard" to it) }
    }
    // Each removal is preceded by validateSite, and the first failure stops the loop, leaving
    // earlier removals done.
    targets.forEach { (table, id) ->
        validateSite()
        client.removeRow(table, id).getOrThrow()
    }
    // Returns the number of pairs gathered, which equals the rows removed when nothing threw.
    return targets.size
}

internal fun remoteActivationError(
    error: Throwable,
    host: String? = null,
    remote: Boolean = false,
): String {
    if (error is CancellationException) throw error
    // The module's own exceptions already carry user-ready text, so it is returned unchanged.
    if (error is RemoteActivationException) return error.message.orEmpty()
    if (error is VpsAuthException) {
        return "La session Nuvora a expiré. Reconnectez votre compte Nuvora, puis relancez la préparation."
    }
    if (error is VpsUnreachableException) {
        return "Le serveur Nuvora est inaccessible. Vérifiez Internet puis réessayez ; aucune nouvelle installation locale n’a été lancée."
    }
    // Joins the lowercased messages of the error and at most seven causes, so a keyword anywhere
    // in the chain matches; take(8) also bounds a cyclic chain.
    val text = generateSequence(error) { it.cause }.take(8)
        .joinToString(" ") { it.message.orEmpty().lowercase() }
    val hostSuffix = host
        ?.takeIf(String::isNotBlank)?.let { " ($it)" }.orEmpty()
    // The first matching branch wins, so the order sets priority. For example, "permission denied
    // for login" gives the permissions message, not the credentials one.
    return when {
        "device-mode" in text || "not allowed by device" in text ->
            "RouterOS bloque cette action dans son mode appareil. Vérifiez /system/device-mode sur le MikroTik ; l’application ne peut pas lever cette restriction matérielle."
        "syntax error" in text ||
            "expected end" in text || "expected command" in text -> {
            // Prefers the cause's message, which holds the RouterOS reply when the error wraps it.
            val detail = error.cause?.message ?: error.message.orEmpty()
            "Script refusé par RouterOS : ${safeProvisionDetail(detail)}"
        }
        // Comes after the device-mode and syntax checks, so those keywords override the HTTP
        // error's own message.
        error is VpsHttpException -> error.message.orEmpty()
        "autre routeur" in text || "identit" in text && "refus" in text ->
            "L’adresse LAN répond, mais l’identité ne correspond pas au site choisi. Vérifiez le routeur sélectionné."
        "not enough permissions" in text || "permission" in text ||
            "forbidden" in text ->
            "Le routeur répond, mais ce compte n’a pas les droits nécessaires. Vérifiez les permissions RouterOS."
        "auth" in text || "password" in text || "login" in text ||
            "identifiant" in text || "unauthorized" in text ->
            "La connexion au routeur est refusée. Vérifiez l’utilisateur et le mot de passe enregistrés."
        "no such command" in text || "unknown command" in text ->
            "La fonction demandée n’est pas disponible sur ce RouterOS. Vérifiez la version et les services du routeur."
        "bad address" in text || "dns name" in text ->
            "Le routeur ne résout pas l’adresse VPN. Vérifiez son accès Internet et ses DNS."
        "site actif" in text ->
            "Le site actif a changé. Relancez depuis le routeur souhaité."
        // For remote attempts, every remaining text ends here, so the refused, unreachable and
        // timeout messages apply only to local attempts.
        remote ->
            "La connexion API distante n’a pas été confirmée$hostSuffix. Vérifiez Internet sur le routeur, le tunnel VPN et le port API attribué. Une installation récente peut encore se terminer : testez à nouveau avant de réparer."
        "econnrefused" in text || "refused" in text ->
            "Connexion refusée$hostSuffix. Le service API n’écoute pas sur cette adresse/port : activez « api » dans IP > Services (port 8728) et vérifiez l’adresse de gestion."
        "ehostunreach" in text || "unreachable" in text ->
            "Hôte injoignable$hostSuffix. Le téléphone et le routeur ne semblent pas sur le même réseau."
        "connect" in text || "timeout" in text || "timed out" in text ||
            "injoignable" in text ->
            "Le routeur n’a pas répondu sur son adresse locale$hostSuffix. Vérifiez que ce téléphone est bien connecté au réseau Wi-Fi DE CE ROUTEUR (pas aux données mobiles ni à un autre Wi-Fi), que l’adresse locale est correcte, et que le service API (port 8728) est actif sur le routeur."
        else -> "L’opération n’a pas été confirmée : ${safeProvisionDetail(
            error.cause?.message ?: error.message.orEmpty(),
        )}. Vérifiez le diagnostic avant de réessayer."
    }
}
