/*
 * Talks to a MikroTik router through its binary API to read its identity and to manage hotspot
 * user profiles and hotspot users. Each public method runs its work inside session and wraps any
 * thrown error in a Result through runCatching, so callers get Result.failure instead of an
 * exception. Commands are built as word lists: a command path, then =key=value attributes or
 * ?name= queries, sent with talk, whose reply items are read by attribute name. orderedEndpoints
 * puts the endpoints of preferredHost first, and friendlyUnreachable turns a failure into a
 * user-facing message.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.domain.model.Ticket

/**
 * Client RouterOS API binaire (port 8728, ou 8729 en TLS, sauf port configure).
 *
 * Endpoints multiples avec fallback : l'hote memorise est essaye en premier.
 * Timeouts courts pour le LAN (echec rapide si injoignable), plus longs
 * pour les hotes distants. Traduit les erreurs en messages clairs.
 */
class RouterOsApiClient : MikrotikClient {

    /**
     * Hosts that isLocalHost accepts get the short pair (6000 ms connect, 8000 ms read); every
     * other host gets 12000 ms and 20000 ms.
     */
    private companion object {
        const val LOCAL_TIMEOUT_MS = 6_000
        const val TUNNEL_TIMEOUT_MS = 12_000
        const val LOCAL_READ_MS = 8_000
        const val TUNNEL_READ_MS = 20_000
    }

    /** Hote memorise, place en tete des endpoints candidats. */
    @Volatile private var preferredHost: String? = null

    /** Message d'echec clair pour l'utilisateur, selon la cause (reseau / identifiants / autre routeur). */
    private fun friendlyUnreachable(
        cfg: RouterConfig,
        endpoints: List<Pair<String, Int>>,
        lastError: Throwable?,
        diag: String,
    ): Throwable {
        // The checks run in priority order: a wrong-router IllegalStateException is returned with
        // its own message, before credentials or reachability are considered.
        val wrongRouter = (lastError as? IllegalStateException)
            ?.message?.takeIf { it.startsWith("Autre routeur") }
        if (wrongRouter != null) return RouterUnreachableException(wrongRouter, lastError)
        // Credential refusal is detected case-insensitively in either the diagnostic text or the
        // last error's message.
        val auth = diag.contains("Identifiants refuses", true) ||
            lastError?.message?.contains("Identifiants refuses", true) == true
        val base = if (auth) {
            "Le routeur repond mais refuse la connexion : nom d'utilisateur ou mot de passe incorrect. " +
                "Verifiez les identifiants enregistres pour ce routeur."
        } else {
            // The remote wording is chosen if any candidate endpoint is a gateway host or equals
            // the trimmed remoteHost, even if local endpoints were also tried.
            val remoteUsed = endpoints.any { (h, _) -> cfg.isGatewayHost(h) || h == cfg.remoteHost.trim() }
            if (remoteUsed) {
                "Routeur injoignable a distance. Le tunnel VPN est peut-etre en cours de montee — " +
                    "patientez quelques secondes puis reessayez. Verifiez aussi que le routeur est allume et connecte a Internet."
            } else {
                "Routeur injoignable. Verifiez qu'il est allume et sur le meme reseau, ou activez l'acces distant (VPN) " +
                    "pour le joindre depuis n'importe ou."
            }
        }
        // A non-blank diagnostic is appended after a blank line, so the base message stays
        // readable on its own.
        val detail = if (diag.isNotBlank()) "\n\n⚙ Diagnostic: $diag" else ""
        return RouterUnreachableException(base + detail, lastError)
    }

    /** @return (timeoutConnexion, timeoutLecture) en ms, adaptes a la cible (LAN rapide/court). */
    internal fun timeoutsFor(cfg: RouterConfig, host: String): Pair<Int, Int> =
        if (cfg.isLocalHost(host)) LOCAL_TIMEOUT_MS to LOCAL_READ_MS
        else TUNNEL_TIMEOUT_MS to TUNNEL_READ_MS

    /** Endpoints candidats ordonnes : ceux de l'hote memorise d'abord, puis les autres dans l'ordre d'origine. */
    private fun orderedEndpoints(cfg: RouterConfig): List<Pair<String, Int>> {
        // A configured port above zero wins; otherwise port 0 with useTls gives 8729 and without
        // TLS gives 8728.
        val port = if (cfg.port > 0) cfg.port else if (cfg.useTls) 8729 else 8728
        // With no candidate endpoints, the single endpoint apiHost() on the computed port is used,
        // so the list is never empty.
        val cands = cfg.candidateEndpoints().ifEmpty { listOf(cfg.apiHost() to port) }
        val pref = preferredHost
        if (pref != null) {
            if (cands.any { it.first == pref }) {
                // All endpoints of the preferred host move to the front in their original order.
                // Example: [(a,8728),(b,8728),(a,8729)] with pref a gives
                // [(a,8728),(a,8729),(b,8728)]. An unknown preferred host leaves the order
                // unchanged.
                val reordered = cands.filter { it.first == pref } + cands.filter { it.first != pref }
                return reordered
            }
        }
        return cands
    }

    override suspend fun testConnection(): Result<RouterIdentity> =
        runCatching { session { it.readIdentity() } }

    override suspend fun listHotspotProfiles(): Result<List<HotspotProfileDto>> =
        runCatching {
            session { s ->
                s.talk(listOf("/ip/hotspot/user/profile/print"))
                    .map { m -> HotspotProfileDto(id = m[".id"], name = m["name"]) }
            }
        }

    /** Cree ou met a jour le profil hotspot du forfait. Retourne son nom. */
    override suspend fun upsertHotspotProfile(plan: InternetPlan): Result<String> =
        runCatching {
            session { s ->
                val name = plan.routerProfileName ?: "obtelin-${plan.id.take(8)}"
                // The profile is looked up by exact name; the first match decides between set and
                // add.
                val existing = s.talk(
                    listOf("/ip/hotspot/user/profile/print", "?name=$name"),
                ).firstOrNull()
                val words = mutableListOf(
                    if (existing != null) "/ip/hotspot/user/profile/set" else "/ip/hotspot/user/profile/add",
                )
                hotspotPlanProfileFields(plan, name).forEach { (k, v) -> words.add("=$k=$v") }
                // The set command targets the existing profile through its .id attribute.
                if (existing != null) existing[".id"]?.let { words.add("=.id=$it") }
                s.talk(words)
                name
            }
        }

    override suspend fun createHotspotUser(
        ticket: Ticket,
        profileName: String,
        comment: String,
        limitUptime: String,
        dataLimitBytes: Long?,
        hotspotServer: String?,
    ): Result<Unit> = runCatching {
        session { s ->
            val fields = hotspotTicketFields(ticket, profileName, comment, limitUptime, dataLimitBytes, hotspotServer)
            // Each ticket field becomes one =key=value word after the add command.
            val words = listOf("/ip/hotspot/user/add") + fields.map { (k, v) -> "=$k=$v" }
            s.talk(words)
            Unit
        }
    }

    override suspend fun deleteHotspotUser(username: String): Result<Unit> =
        runCatching {
            session { s ->
                val existing = s.talk(listOf("/ip/hotspot/user/print", "?name=$username")).firstOrNull()
                val id = existing?.get(".id")
                if (id != null) s.talk(listOf("/ip/hotspot/user/remove", "=.id=$id"))
                Unit
            }
        }

}
