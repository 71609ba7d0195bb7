/*
 * Keeps one authenticated RouterOS socket that all calls share, and a mutex lets only one transfer
 * use it at a time. connect() only records the target and reloads the last host that answered from
 * routeCache. session() reuses the shared socket when it belongs to the current target. Otherwise
 * it races every endpoint through raceConnect. The winner becomes the shared socket, and its host
 * is cached so the next race gives it a head start.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.NetDevice
import com.obtelin.ticket.domain.model.NetInterface
import com.obtelin.ticket.domain.model.PingStats
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.domain.model.RouterService
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.platform.RawSocket
import com.obtelin.ticket.platform.openSocket
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Client de l'API RouterOS : connexion par course multi-endpoints et socket persistante
 * partagée entre les appels.
 *
 * Client RouterOS API binaire (port 8728, ou 8729 en TLS, sauf port configure).
 *
 * Endpoints multiples avec fallback : l'hote memorise est essaye en premier.
 * Timeouts courts pour le LAN (echec rapide si injoignable), plus longs
 * pour les hotes distants. Traduit les erreurs en messages clairs.
 *
 * Implémentation basée sur le protocole natif API Mikrotik.
 *
 * Chaque opération s'exécute dans une session ouverte sur le routeur.
 *
 * Low-level RouterOS API client.
 */
class RouterOsApiClient(
    private val routeCache: RouteCache = RouteCache.None,
) : MikrotikClient {

    /**
     * Résultat de la course de connexion : session + socket gagnante + endpoint atteint.
     *
     * Groups a session with the socket, host, port and `RouterConfig` it was opened for.
     */
    internal class Winner(
        val session: Session,
        val socket: RawSocket,
        val host: String,
        val port: Int,
        val target: RouterConfig,
    )

    /**
     * connect() and disconnect() write this without holding the mutex, and session() reads it
     * inside the lock, so the volatile write is what makes a new target visible there.
     *
     * Read on every call. If it is null, `runDetached` fails with an error before opening any
     * socket.
     */
    @Volatile
    private var config: RouterConfig? = null

    /**
     * Socket persistante partagée, couverte par [connectionMutex].
     */
    @Volatile
    private var persistent: Winner? = null

    /**
     * Dernière cible qui a répondu (host), persistée via [routeCache].
     * Hote memorise, place en tete des endpoints candidats.
     */
    @Volatile
    private var preferredHost: String? = null

    /**
     * SupervisorJob stops one failing endpoint job from cancelling its siblings or the scope, and
     * disconnect() cancels only the children, so the scope can still launch later races.
     */
    private val ioScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val connectionMutex = Mutex()

    /** Dernier endpoint qui a répondu (host). */
    val lastConnectedHost: String? get() = preferredHost

    override fun connect(router: RouterConfig) {
        // The result is false when no target was set before, which loads the cached host and
        // closes the socket; a matching target keeps both and only swaps in the new config.
        val sameTarget = config?.sameConnectionTarget(router) == true
        config = router
        if (!sameTarget) {
            // (Re)charge la dernière cible joignable persistée, puis ferme toute socket
            // persistante de l'ancienne cible : elle ne correspond plus au pool d'endpoints.
            preferredHost = routeCache.get(hostKey(router))?.takeIf { it.isNotBlank() }
            // The old socket belongs to other endpoints, so it is closed here, and the next
            // session() call has to race again.
            closePersistent()
        }
    }

    override fun disconnect() {
        config = null
        preferredHost = null
        closePersistent()
        // Cancelling the children stops any race still running, so losing sockets are not left
        // opening for a router the client has dropped.
        ioScope.coroutineContext[Job]?.cancelChildren()
    }

    private fun closePersistent() {
        // runCatching swallows errors from close(), so the next line always runs and the field is
        // always cleared.
        persistent?.let { runCatching { it.socket.close() } }
        persistent = null
    }

    /**
     * Each router gets its own cache entry, for example id 7 gives the key "rt_host_7".
     */
    private fun hostKey(router: RouterConfig): String = "rt_host_${router.id}"

    /**
     * Exécute un bloc avec une session authentifiée (socket persistante, reconnexion lazy +
     * course multi-endpoints au besoin).
     *
     * Mutex ⇒ exclusion mutuelle des transferts. Le block s'exécute sur [Dispatchers.Default].
     * Après une erreur de transport sur la socket persistante, l'opération n'est rejouée via
     * une nouvelle course que si elle est marquée sûre à rejouer.
     */
    private suspend fun <T> session(block: (Session) -> T): T =
        connectionMutex.withLock {
            withContext(Dispatchers.Default) {
                val cfg = config ?: error("Routeur non connecte. Appelez connect() d'abord.")

                // Socket persistante valide pour cette cible ? On réutilise sa session.
                var w = persistent
                // The config may have changed since the socket was opened, so a socket from the
                // old target is closed rather than reused.
                if (w != null && !w.target.sameConnectionTarget(cfg)) {
                    runCatching { w.socket.close() }
                    persistent = null
                    w = null
                }

                if (w != null) {
                    try {
                        // begin() runs on the session's operationSafety before every block, and
                        // its retrySafe flag is what the catch below checks to decide on a replay.
                        w.session.operationSafety.begin()
                        return@withContext block(w.session)
                    } catch (e: RouterTransportException) {
                        // Any transport error drops the socket; if the operation is safe to
                        // replay, control falls through to the race and the block runs again on a
                        // new socket. Other exceptions pass through and keep the socket.
                        closePersistent()
                        // Sûr de rejouer (idempotent) → recharge sur une NOUVELLE socket via
                        // une course. Non sûr → l'erreur remonte telle quelle à l'appelant.
                        if (!w.session.operationSafety.retrySafe) throw e
                        // Sinon : fallthrough vers la course de (re)connexion.
                    }
                }

                // (Re)connexion par course multi-endpoints, ordre optimisé (dernière cible qui
                // a répondu en tête). On retente jusqu'à CONNECT_PASSES avec backoff exponentiel.
                val endpoints = orderedEndpoints(cfg)
                val diag = StringBuilder()
                var lastError: Throwable? = null
                // With three passes the waits are 400 ms after pass 0 (400 shl 0) and 800 ms after
                // pass 1, and there is no wait after the last pass.
                repeat(CONNECT_PASSES) { pass ->
                    val winner = raceConnect(cfg, endpoints, diag) { lastError = it }
                    if (winner != null) {
                        preferredHost = winner.host
                        routeCache.put(hostKey(cfg), winner.host)
                        // The winner is stored before the block runs, so it stays the shared
                        // socket even if the block throws a non-transport error.
                        persistent = winner
                        try {
                            winner.session.operationSafety.begin()
                            return@withContext block(winner.session)
                        } catch (e: RouterTransportException) {
                            // A transport error on a socket that was just raced is not retried, so
                            // an operation runs at most twice.
                            closePersistent(); throw e
                        }
                    }
                    if (pass < CONNECT_PASSES - 1) {
                        delay(RETRY_BASE_DELAY_MS shl pass)
                    }
                }
                // diag holds the failures from every pass, and lastError is the last one reported.
                throw friendlyUnreachable(cfg, endpoints, lastError, diag.toString())
            }
        }

    /**
     * Lance une connexion + login en parallèle sur chaque endpoint et retourne la première
     * session authentifiée ; les autres tâches sont annulées. Retourne null si tous les
     * endpoints échouent (erreurs transmises à [onError], détails consignés dans [diag]).
     */
    private suspend fun raceConnect(
        cfg: RouterConfig,
        endpoints: List<Pair<String, Int>>,
        diag: StringBuilder,
        onError: (Throwable) -> Unit,
    ): Winner? {
        // With no endpoints, every pass fails at once and only the backoff delays are spent before
        // the unreachable error.
        if (endpoints.isEmpty()) return null
        val preferred = preferredHost
        val result = CompletableDeferred<Winner?>()
        val failMutex = Mutex()
        // diag is a plain StringBuilder that several jobs write to, so it, this counter and
        // onError are only used under failMutex.
        var remaining = endpoints.size
        val jobs = endpoints.map { (host, port) ->
            ioScope.launch {
                // L'endpoint préféré part avec une petite avance sur les autres.
                if (preferred != null && host != preferred) delay(PREFERRED_HEAD_START_MS)
                try {
                    val winner = openWinner(cfg, host, port)
                    // Une autre bande a déjà gagné : on libère cette socket.
                    if (!result.complete(winner)) runCatching { winner.socket.close() }
                } catch (e: CancellationException) {
                    // Losers cancelled by the finally block rethrow here, so they are not counted
                    // as failures or written into diag.
                    throw e
                } catch (e: Throwable) {
                    failMutex.withLock {
                        diag.append(host).append(':').append(port).append(" → ")
                            .append(e.message).append(" (").append(e.javaClass.simpleName).append(")\n")
                        onError(e)
                        remaining--
                        // Tous les endpoints ont échoué : la course se termine sans gagnant.
                        if (remaining == 0) result.complete(null)
                    }
                }
            }
        }
        // A job cancelled before deciding the race (for example by disconnect()) ends it with no
        // winner, so the await below cannot wait forever.
        jobs.forEach { job ->
            job.invokeOnCompletion { cause -> if (cause is CancellationException) result.complete(null) }
        }
        return try {
            result.await()
        } finally {
            // This runs even when the caller cancels the await, so no job keeps dialling after the
            // race is decided.
            jobs.forEach { it.cancel() }
        }
    }

    /**
     * One racer: opens a socket on [host]:[port], logs in and checks the router identity. A
     * different router fails with "Autre routeur sur …", which friendlyUnreachable reports as is.
     * The socket is closed when any step fails.
     */
    private fun openWinner(cfg: RouterConfig, host: String, port: Int): Winner {
        val (ct, rt) = timeoutsFor(cfg, host)
        val socket = openSocket(host, port, ct, rt, cfg.useTls)
        try {
            val session = Session(socket)
            session.login(cfg.username, cfg.password)
            val id = session.readIdentity()
            if (!cfg.acceptsEndpointIdentity(host, id)) {
                throw IllegalStateException("Autre routeur sur $host (${id.identity.ifBlank { id.serialNumber }})")
            }
            return Winner(session, socket, host, port, cfg)
        } catch (e: Throwable) {
            runCatching { socket.close() }
            throw e
        }
    }

    private companion object {
        /**
         * Largest number of ids joined into one `=numbers=` word.
         */
        const val BULK_CHUNK = 50
        const val CONNECT_PASSES = 3
        const val LOCAL_CONNECT_TIMEOUT_MS = 6000
        const val LOCAL_READ_TIMEOUT_MS = 8000
        const val PREFERRED_HEAD_START_MS = 350L
        const val REMOTE_CONNECT_TIMEOUT_MS = 12000
        const val REMOTE_READ_TIMEOUT_MS = 20000
        const val RETRY_BASE_DELAY_MS = 400L
    }

    /*
     * Talks to a MikroTik router through its binary API to read its identity and to manage hotspot
     * user profiles and hotspot users. Each public method runs its work inside session and wraps any
     * thrown error in a Result through runCatching, so callers get Result.failure instead of an
     * exception. Commands are built as word lists: a command path, then =key=value attributes or
     * ?name= queries, sent with talk, whose reply items are read by attribute name. orderedEndpoints
     * puts the endpoints of preferredHost first, and friendlyUnreachable turns a failure into a
     * user-facing message.
     */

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

    /**
     * @return (timeoutConnexion, timeoutLecture) en ms, adaptes a la cible (LAN rapide/court).
     *
     * Hosts that isLocalHost accepts get the short pair (6000 ms connect, 8000 ms read); every
     * other host gets 12000 ms and 20000 ms.
     */
    internal fun timeoutsFor(cfg: RouterConfig, host: String): Pair<Int, Int> =
        if (cfg.isLocalHost(host)) LOCAL_CONNECT_TIMEOUT_MS to LOCAL_READ_TIMEOUT_MS
        else REMOTE_CONNECT_TIMEOUT_MS to REMOTE_READ_TIMEOUT_MS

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
                return cands.filter { it.first == pref } + cands.filter { it.first != pref }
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
        limitUptime: String?,
        dataLimitBytes: Long?,
        hotspotServer: String,
    ): Result<Unit> = runCatching {
        session { s ->
            val fields = hotspotTicketFields(ticket, profileName, comment, limitUptime.orEmpty(), dataLimitBytes, hotspotServer)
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

    /*
     * Talks to a MikroTik router over its API to push hotspot portal files, read system resources and
     * identity, list and remove active hotspot sessions, and list hotspot users. Every method wraps
     * its work in runCatching around a session block, so any thrown error, including a missing file or
     * a failed batch reply, comes back as a Result failure instead of escaping. Replies are lists of
     * string maps keyed by property name. Absent or unparsable properties become empty strings, zero
     * or false rather than errors. The class holds no fields, so calls need no particular order.
     */

    /**
     * Only updates an existing file: it looks the file up by name under hotspot/, then sets its
     * contents by the .id from that listing.
     */
    override suspend fun deployHotspotFile(relativePath: String, content: String): Result<Unit> = runCatching {
        session { router ->
            val listing = router.talk(listOf("/file/print", "?name=hotspot/$relativePath"))
            // With several matches only the first is written. With none, the exception below
            // becomes the Result failure, with its message intact.
            val file = listing.firstOrNull()
                ?: throw UnsupportedOperationException(
                    "Le fichier hotspot/$relativePath n'existe pas encore sur le routeur. " +
                        "La creation de fichier via l'API n'est pas supportee : televersez d'abord le portail.",
                )
            router.talk(listOf("/file/set", "=.id=${file[".id"]}", "=contents=$content"))
            // Makes the lambda yield Unit so the result fits Result<Unit>.
            Unit
        }
    }

    override suspend fun systemResource(): Result<SystemResource> = runCatching {
        session { router ->
            // /system/resource decrit le hardware mais ne contient pas le nom
            // du routeur, qui vit dans /system/identity. On envoie les deux
            // commandes en lot et on lit les reponses dans l'ordre.
            val responses = router.readBatch(
                listOf(
                    listOf(
                        "/system/resource/print",
                        "=.proplist=version,board-name,uptime,cpu-load,free-memory,total-memory,free-hdd-space,total-hdd-space",
                    ),
                    listOf("/system/identity/print", "=.proplist=name"),
                ),
            )
            // The indexes follow the request order: 0 is resource and 1 is identity. getOrThrow
            // turns a failed reply to either command into a failure of the whole call.
            val resource = responses[0].getOrThrow().firstOrNull() ?: emptyMap()
            val identity = responses[1].getOrThrow().firstOrNull() ?: emptyMap()
            // Numbers are parsed as returned, with no conversion. For example, cpu-load "12" gives
            // 12, while a missing or non-numeric value gives 0.
            SystemResource(
                identity = identity["name"] ?: "MikroTik",
                version = resource["version"] ?: "",
                boardName = resource["board-name"] ?: "",
                uptime = resource["uptime"] ?: "",
                cpuLoadPercent = resource["cpu-load"]?.toIntOrNull() ?: 0,
                freeMemory = resource["free-memory"]?.toLongOrNull() ?: 0L,
                totalMemory = resource["total-memory"]?.toLongOrNull() ?: 0L,
                freeHdd = resource["free-hdd-space"]?.toLongOrNull() ?: 0L,
                totalHdd = resource["total-hdd-space"]?.toLongOrNull() ?: 0L,
            )
        }
    }

    /**
     * A router with no active sessions yields an empty list, not a failure.
     */
    override suspend fun activeUsers(): Result<List<HotspotActiveUser>> = runCatching {
        session { router ->
            router.talk(
                listOf(
                    "/ip/hotspot/active/print",
                    "=.proplist=.id,user,address,mac-address,uptime,bytes-in,bytes-out",
                ),
            ).map {
                HotspotActiveUser(
                    id = it[".id"] ?: "",
                    user = it["user"] ?: "",
                    address = it["address"] ?: "",
                    macAddress = it["mac-address"] ?: "",
                    uptime = it["uptime"] ?: "",
                    bytesIn = it["bytes-in"]?.toLongOrNull() ?: 0L,
                    bytesOut = it["bytes-out"]?.toLongOrNull() ?: 0L,
                )
            }
        }
    }

    override suspend fun removeActiveUser(id: String): Result<Unit> = runCatching {
        session { router ->
            router.talk(listOf("/ip/hotspot/active/remove", "=.id=$id"))
            // Makes the lambda yield Unit so the result fits Result<Unit>.
            Unit
        }
    }

    override suspend fun hotspotUsers(): Result<List<HotspotUserInfo>> = runCatching {
        session { router ->
            router.talk(
                listOf(
                    "/ip/hotspot/user/print",
                    "=.proplist=.id,name,profile,disabled,comment,uptime,bytes-in,bytes-out",
                ),
            ).map {
                // disabled is true only for the exact string "true". A missing value or any other
                // text counts as enabled.
                HotspotUserInfo(
                    id = it[".id"] ?: "",
                    name = it["name"] ?: "",
                    profile = it["profile"] ?: "",
                    disabled = it["disabled"] == "true",
                    comment = it["comment"] ?: "",
                    uptime = it["uptime"] ?: "",
                    bytesIn = it["bytes-in"]?.toLongOrNull() ?: 0L,
                    bytesOut = it["bytes-out"]?.toLongOrNull() ?: 0L,
                )
            }
        }
    }

    /*
     * Implements MikrotikClient by sending RouterOS API command sentences through a session and
     * turning the replies into domain objects. Each method opens its own session, runs one or more
     * talk calls in it and wraps the work in runCatching, so errors come back as a failed Result.
     * Replies are read as maps of attribute name to string value.
     */

    override suspend fun setUserDisabled(id: String, disabled: Boolean): Result<Unit> = runCatching {
        session { s ->
            s.talk(
                listOf(
                    "/ip/hotspot/user/set", "=.id=$id",
                    "=disabled=${if (disabled) "yes" else "no"}",
                ),
            )
            // Returning Unit discards the reply from talk so the result matches Result<Unit>.
            Unit
        }
    }

    override suspend fun removeUser(id: String): Result<Unit> = runCatching {
        session { s ->
            s.talk(listOf("/ip/hotspot/user/remove", "=.id=$id"))
            Unit
        }
    }

    override suspend fun discoverDevices(): Result<List<NetDevice>> = runCatching {
        session { s ->
            // Each table is optional; a failed query is treated as empty.
            val nb = runCatching { s.talk(listOf("/ip/neighbor/print")) }.getOrDefault(emptyList())
            val arp = runCatching { s.talk(listOf("/ip/arp/print")) }.getOrDefault(emptyList())
            val leases = runCatching { s.talk(listOf("/ip/dhcp-server/lease/print")) }.getOrDefault(emptyList())
            mergeNetDevices(nb, arp, leases)
        }
    }

    override suspend fun listInterfaces(): Result<List<NetInterface>> = runCatching {
        session { s ->
            s.talk(listOf("/interface/print")).map {
                // A flag counts as set only when its value is exactly "true", so a missing value
                // reads as false. Rows whose name is blank are dropped after mapping.
                NetInterface(
                    name = it["name"].orEmpty(),
                    type = it["type"].orEmpty(),
                    running = it["running"] == "true",
                    disabled = it["disabled"] == "true",
                )
            }.filter { it.name.isNotBlank() }
        }
    }

    override suspend fun listHotspotServers(): Result<List<HotspotServer>> = runCatching {
        session { s ->
            val servers = s.talk(listOf("/ip/hotspot/print"))
            // Profiles are optional; servers are still listed without them.
            val profiles = try {
                s.talk(listOf("/ip/hotspot/profile/print"))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops and is not turned into an
                // empty profile list.
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            mapHotspotServers(servers, profiles)
        }
    }

    override suspend fun ping(address: String, count: Int): Result<Int> = runCatching {
        session { s ->
            val replies = s.talk(listOf("/ping", "=address=$address", "=count=$count"))
            // Each reply that has a non-blank time is counted as one answered echo.
            val replied = replies.count { !it["time"].isNullOrBlank() }
            // If no reply has a time, the largest parsable received value is used instead. For
            // example, received values of 0, 1 and 2 give 2, and no parsable value gives 0.
            if (replied > 0) replied else
                replies.mapNotNull { it["received"]?.toIntOrNull() }.maxOrNull() ?: 0
        }
    }

    /*
     * Runs router operations over one session each: ping statistics, clock and NTP setup, masquerade
     * NAT with DNS, counting active hotspot users, and hotspot provisioning. Each operation sends
     * command word lists through talk, and each public method wraps its work in runCatching, so a
     * thrown error becomes a failed Result. Provisioning sends each of its steps through runStep,
     * which records success or failure in a log. A failing step therefore does not stop the later
     * ones, and the call returns the log.
     */
    // Ping, clock, NAT and DNS, active-user count and hotspot provisioning operations of
    // RouterOsApiClient; each one runs over a session.
    // Members used here but declared elsewhere in the class:
    //   private suspend fun <T> session(block: (Session) -> T): T
    //   private fun Session.ensureInterfaceAddress(interfaceName: String, gatewayIp: String)
    //   private fun Session.ensurePool(name: String, rangeStart: String, rangeEnd: String)
    //   private fun Session.ensureDhcpNetwork(address: String, gateway: String)
    //   private fun Session.ensureHotspotProfile(name: String, hotspotAddress: String, dnsName: String, loginBy: String)
    //   private fun Session.ensureHotspot(name: String, interfaceName: String, poolName: String, profileName: String)
    //   class Session

    /**
     * The ping result is built from the returned rows together with the requested address and
     * count.
     */
    override suspend fun pingStats(address: String, count: Int): Result<PingStats> = runCatching {
        session { t ->
            val rows = t.talk(listOf("/ping", "=address=$address", "=count=$count"))
            parsePingRows(address, count, rows)
        }
    }

    override suspend fun setClock(timezone: String, ntpServers: String): Result<Unit> = runCatching {
        session { s ->
            // Each setting falls back to a simpler form when the router rejects the first one.
            if (runCatching {
                    s.talk(listOf("/system/clock/set", "=time-zone-autodetect=no", "=time-zone-name=$timezone"))
                }.isFailure
            ) {
                s.talk(listOf("/system/clock/set", "=time-zone-name=$timezone"))
            }
            // Three NTP forms are tried in order: a servers list, then server-dns-names in unicast
            // mode, then fixed primary and secondary addresses. Only a failure of the last form
            // escapes.
            if (runCatching {
                    s.talk(listOf("/system/ntp/client/set", "=enabled=yes", "=servers=$ntpServers"))
                }.isFailure
            ) {
                if (runCatching {
                        s.talk(
                            listOf(
                                "/system/ntp/client/set",
                                "=enabled=yes",
                                "=mode=unicast",
                                "=server-dns-names=$ntpServers",
                            ),
                        )
                    }.isFailure
                ) {
                    s.talk(
                        listOf(
                            "/system/ntp/client/set",
                            "=enabled=yes",
                            "=mode=unicast",
                            "=primary-ntp=162.159.200.1",
                            "=secondary-ntp=216.239.35.0",
                        ),
                    )
                }
            }
        }
    }

    override suspend fun applyNatDns(wanInterface: String, dnsServers: String): Result<Unit> = runCatching {
        session { s ->
            val existingNat = runCatching { s.talk(listOf("/ip/firewall/nat/print", "?action=masquerade")) }
                .getOrDefault(emptyList())
            // A srcnat masquerade rule counts if it names this WAN interface or has a blank
            // out-interface. This keeps repeated runs from adding duplicate rules.
            val hasMasq = existingNat.any {
                it["chain"] == "srcnat" && (it["out-interface"] == wanInterface || it["out-interface"].isNullOrBlank())
            }
            if (!hasMasq) {
                s.talk(
                    listOf(
                        "/ip/firewall/nat/add",
                        "=chain=srcnat",
                        "=action=masquerade",
                        "=out-interface=$wanInterface",
                        "=comment=NAT sortie Internet (ObteLin)",
                    ),
                )
            }
            // DNS servers are set on every call, whether or not a NAT rule was added.
            s.talk(listOf("/ip/dns/set", "=servers=$dnsServers", "=allow-remote-requests=yes"))
        }
    }

    override suspend fun countActiveUsers(): Result<Int> = runCatching {
        // Returns the number of rows, one per active entry; an empty print gives 0.
        session { s -> s.talk(listOf("/ip/hotspot/active/print")).size }
    }

    override suspend fun provisionHotspot(
        iface: String,
        gatewayIp: String,
        poolStart: String,
        poolEnd: String,
        dnsName: String,
        hotspotName: String,
        loginBy: String,
    ): Result<List<String>> = runCatching {
        session { s ->
            val log = mutableListOf<String>()
            val cidr = gatewayIp.substringBeforeLast('.') + ".0/24"

            runStep(log, "Adresse passerelle $gatewayIp/24 sur $iface") {
                s.ensureInterfaceAddress(iface, gatewayIp)
            }

            runStep(log, "Pool DHCP $poolStart-$poolEnd") {
                s.ensurePool("pool-obtelin", poolStart, poolEnd)
            }

            runStep(log, "Serveur DHCP") {
                // The lookups by name and by interface are joined; any match skips creation. A
                // rerun, or a server already bound to this interface, therefore adds no second
                // server.
                val existingDhcp = s.talk(listOf("/ip/dhcp-server/print", "?name=dhcp-obtelin")) +
                    s.talk(listOf("/ip/dhcp-server/print", "?interface=$iface"))
                if (existingDhcp.isEmpty()) {
                    s.talk(
                        listOf(
                            "/ip/dhcp-server/add",
                            "=name=dhcp-obtelin",
                            "=interface=$iface",
                            "=address-pool=pool-obtelin",
                            "=lease-time=1h",
                            "=disabled=no",
                        ),
                    )
                }
            }

            runStep(log, "Reseau DHCP $cidr") {
                s.ensureDhcpNetwork(cidr, gatewayIp)
            }

            runStep(log, "Profil hotspot ($loginBy)") {
                s.ensureHotspotProfile("hs-obtelin", gatewayIp, dnsName, loginBy)
            }

            // Refers to the pool and profile names used by the earlier steps, so this step relies
            // on those names existing on the router.
            runStep(log, "Serveur hotspot \"$hotspotName\"") {
                s.ensureHotspot(hotspotName, iface, "pool-obtelin", "hs-obtelin")
            }

            log
        }
    }

    /**
     * Catches any exception, logs it as a ✗ line with its message and never rethrows it.
     * Successful steps get a ✓ line, and the log keeps step order.
     */
    private fun runStep(log: MutableList<String>, label: String, block: () -> Unit) {
        runCatching { block() }
            .onSuccess { log += "✓ $label" }
            .onFailure { log += "✗ $label — ${it.message}" }
    }

    /*
     * Drives a RouterOS router through `session`, sending each command to `talk` as a list of words
     * and reading the reply as rows, each a map of attribute names to values. The private Session
     * helpers follow a print-then-add-or-set pattern, so repeated runs converge on one entry per name
     * instead of piling up duplicates. `enableRouterExpiry` reads the user profile, rewrites its
     * on-login script, installs or refreshes the jpc-guard scheduler and removes the exp- schedulers
     * for that profile. Every public operation wraps its work in `runCatching`, so router errors come
     * back as a failed `Result` rather than a thrown exception.
     */

    /** Ensure the gateway IP exists on the hotspot interface. */
    private fun Session.ensureInterfaceAddress(interfaceName: String, gatewayIp: String) {
        val rows = talk(listOf<String>("/ip/address/print", "?interface=$interfaceName"))
        val exists = rows.any { (it["address"] ?: "").startsWith("$gatewayIp/") }
        if (!exists) {
            talk(listOf<String>(
                "/ip/address/add",
                "=address=$gatewayIp/24",
                "=interface=$interfaceName",
                "=comment=Passerelle zone WiFi (ExampleNet)",
            ))
        }
    }

    /** Ensure the pool exists and spans [rangeStart]-[rangeEnd]. */
    private fun Session.ensurePool(name: String, rangeStart: String, rangeEnd: String) {
        val rows = talk(listOf<String>("/ip/pool/print", "?name=$name"))
        if (rows.isEmpty()) {
            talk(listOf<String>(
                "/ip/pool/add", "=name=$name", "=ranges=$rangeStart-$rangeEnd",
            ))
        } else {
            talk(listOf<String>(
                "/ip/pool/set", "=.id=${rows.first()[".id"]}",
                "=ranges=$rangeStart-$rangeEnd",
            ))
        }
    }

    /** Ensure a DHCP network entry exists. */
    private fun Session.ensureDhcpNetwork(
        address: String, gateway: String,
    ) {
        val rows = talk(listOf<String>("/ip/dhcp-server/network/print", "?address=$address"))
        // An existing network entry for the address is left untouched, so a different gateway or
        // DNS server is not applied to it.
        if (rows.isEmpty()) {
            talk(listOf<String>(
                "/ip/dhcp-server/network/add",
                "=address=$address", "=gateway=$gateway", "=dns-server=$gateway",
            ))
        }
    }

    private fun Session.ensureHotspotProfile(
        name: String, hotspotAddress: String, dnsName: String, loginBy: String,
    ) {
        val rows = talk(listOf<String>("/ip/hotspot/profile/print", "?name=$name"))
        val params = listOf(
            "=name=$name", "=hotspot-address=$hotspotAddress",
            "=dns-name=$dnsName", "=login-by=$loginBy", "=html-directory=hotspot",
        )
        // The same params list serves both add and set, so an existing profile has every listed
        // field overwritten, including the fixed html-directory.
        if (rows.isEmpty()) {
            talk(listOf<String>("/ip/hotspot/profile/add") + params)
        } else {
            talk(listOf<String>("/ip/hotspot/profile/set", "=.id=${rows.first()[".id"]}") + params)
        }
    }

    private fun Session.ensureHotspot(
        name: String, interfaceName: String, poolName: String, profileName: String,
    ) {
        val rows = talk(listOf<String>("/ip/hotspot/print", "?name=$name"))
        // Only creation is handled; an existing hotspot with this name keeps its interface, pool
        // and profile.
        if (rows.isEmpty()) {
            talk(listOf<String>(
                "/ip/hotspot/add",
                "=name=$name",
                "=interface=$interfaceName",
                "=address-pool=$poolName",
                "=profile=$profileName",
                "=disabled=no",
            ))
        }
    }

    override suspend fun enableRouterExpiry(
        profileName: String,
        validity: String,
        price: String,
        sellingPrice: String,
        lockUser: Boolean,
        notice: Boolean,
        retentionDays: Int,
    ): Result<Unit> = runCatching {
        val guardScript = MikrotikScripts.guard(retentionDays)
        val guardComment = MikrotikScripts.guardComment(retentionDays)
        session { s ->
            // Read the profile's "shared-users" (default 1) for the on-login script.
            val profileRows = s.talk(listOf<String>(
                "/ip/hotspot/user/profile/print", "?name=$profileName",
            ))
            // A missing profile aborts through `error`, which `runCatching` turns into a failed
            // `Result` before any router state is written.
            val profile = profileRows.firstOrNull()
                ?: error("Profil $profileName introuvable sur le routeur")
            // A missing or non-numeric shared-users value falls back to 1, and that count is
            // passed into the generated on-login script.
            val shared = profile["shared-users"]?.toIntOrNull() ?: 1

            val onLogin = MikrotikScripts.onLogin(
                validity, price, sellingPrice, lockUser, notice, shared,
            )
            s.talk(listOf<String>(
                "/ip/hotspot/user/profile/set",
                "=.id=${profile[".id"]}",
                "=on-login=$onLogin",
            ))

            // Install the jpc-guard scheduler (runs the guard script every minute),
            // or update it when its script, comment or enabled state differ.
            val guard = s.talk(listOf<String>(
                "/system/scheduler/print", "?name=jpc-guard",
            )).firstOrNull()
            // Comparing the comment, the disabled flag and the script means `set` is sent only
            // when one of them differs, so repeated calls with the same `retentionDays` write
            // nothing.
            if (guard == null) {
                s.talk(listOf<String>(
                    "/system/scheduler/add",
                    "=name=jpc-guard",
                    "=start-time=startup",
                    "=interval=1m",
                    "=on-event=$guardScript",
                    "=comment=$guardComment",
                    "=disabled=no",
                ))
            } else if (guard["comment"] != guardComment ||
                guard["disabled"] == "true" || guard["on-event"] != guardScript
            ) {
                s.talk(listOf<String>(
                    "/system/scheduler/set", "=.id=${guard[".id"]}",
                    "=interval=1m", "=on-event=$guardScript", "=comment=$guardComment",
                    "=disabled=no",
                ))
            }
            // Remove any per-profile "exp-" scheduler.
            for (row in s.talk(listOf<String>(
                "/system/scheduler/print", "?name=exp-$profileName",
            ))) {
                // Every scheduler named exp-<profile> is removed; rows without an `.id` are
                // skipped.
                row[".id"]?.let { s.talk(listOf<String>("/system/scheduler/remove", "=.id=$it")) }
            }
        }
    }

    override suspend fun setIdentity(name: String): Result<Unit> = runCatching {
        session { s -> s.talk(listOf("/system/identity/set", "=name=$name")) }
    }

    override suspend fun listServices(): Result<List<RouterService>> = runCatching {
        session { s ->
            s.talk(listOf("/ip/service/print")).map { row ->
                RouterService(
                    id = row[".id"].orEmpty(),
                    name = row["name"].orEmpty(),
                    port = row["port"].orEmpty(),
                    disabled = row["disabled"] == "true",
                )
            }
        }
    }

    override suspend fun setServiceEnabled(id: String, enabled: Boolean): Result<Unit> = runCatching {
        session { s ->
            s.talk(
                listOf(
                    "/ip/service/set",
                    "=.id=$id",
                    "=disabled=${if (enabled) "no" else "yes"}",
                )
            )
        }
        // The explicit `Unit` makes the block's value `Unit` whatever `session` returns.
        Unit
    }

    override suspend fun reboot(): Result<Unit> = runCatching {
        // Any error from the reboot command itself is ignored.
        session { s -> runCatching { s.talk(listOf("/system/reboot")) }; Unit }
    }

    /*
     * Turns backup, hotspot profile and generic table requests into RouterOS API word lists: each
     * method puts the command path first, then "=key=value" attributes or "?key=value" queries, and
     * passes the list to talk inside a session block. runCatching returns anything thrown as a failed
     * Result. Only the two list methods keep the rows that talk returns.
     */
    // Backup, hotspot user profile and table row operations, each run as RouterOS commands
    // through a session.

    override suspend fun backupConfig(name: String): Result<Unit> = runCatching {
        session { it.talk(listOf("/system/backup/save", "=name=$name")) }
    }

    override suspend fun listUserProfiles(): Result<List<HotspotUserProfile>> = runCatching {
        // An absent key becomes an empty string. The exceptions are shared-users, which defaults
        // to "1", and limit-bytes-total, which becomes null when it is missing or not numeric.
        session { it.talk(listOf("/ip/hotspot/user/profile/print")).map { row ->
            HotspotUserProfile(
                id = row[".id"].orEmpty(),
                name = row["name"].orEmpty(),
                rateLimit = row["rate-limit"].orEmpty(),
                sharedUsers = row["shared-users"] ?: "1",
                sessionTimeout = row["session-timeout"].orEmpty(),
                dataLimitBytes = row["limit-bytes-total"]?.toLongOrNull(),
                onLogin = row["on-login"].orEmpty()
            )
        } }
    }

    override suspend fun saveUserProfile(profile: HotspotUserProfile): Result<Unit> = runCatching {
        session {
            val fields = hotspotUserProfileFields(profile).map { (k, v) -> "=$k=$v" }
            // A blank id means the profile is new, so it is added; otherwise "=.id=" selects the
            // existing entry to overwrite.
            if (profile.id.isBlank()) it.talk(listOf("/ip/hotspot/user/profile/add") + fields)
            else it.talk(listOf("/ip/hotspot/user/profile/set", "=.id=${profile.id}") + fields)
        }
    }

    override suspend fun deleteUserProfile(id: String): Result<Unit> = runCatching {
        session { it.talk(listOf("/ip/hotspot/user/profile/remove", "=.id=$id")) }
    }

    // Prints any menu path, each filter becoming a "?key=value" query word.
    override suspend fun listTable(path: String, filters: Map<String, String>): Result<List<Map<String, String>>> = runCatching {
        session {
            // For example, path "/ip/hotspot/user" with filter profile=day sends
            // ["/ip/hotspot/user/print", "?profile=day"].
            val words = mutableListOf("$path/print")
            filters.forEach { (k, v) -> words.add("?$k=$v") }
            it.talk(words)
        }
    }

    override suspend fun addRow(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        session { it.talk(listOf("$path/add") + params.map { (k, v) -> "=$k=$v" }) }
    }

    override suspend fun setRow(path: String, id: String, params: Map<String, String>): Result<Unit> = runCatching {
        // The "=.id=" word must follow the command path, before the attribute words.
        session { it.talk(listOf("$path/set", "=.id=$id") + params.map { (k, v) -> "=$k=$v" }) }
    }

    /*
     * Builds RouterOS API word lists for table operations and returns the replies wrapped in Result.
     * Each public method opens a session, sends one sentence through talk and lets runCatching capture
     * failures. bulk sends `=numbers=` commands in chunks and retries each id alone when the router
     * traps a chunk.
     */

    /**
     * Any failure from session or talk becomes a failed Result instead of being thrown.
     */
    override suspend fun removeRow(
        path: String,
        id: String,
    ): Result<Unit> = runCatching { session { s -> s.talk(listOf("$path/remove", "=.id=$id")); Unit } }

    override suspend fun runCommand(
        path: String,
        params: Map<String, String>,
    ): Result<Unit> = runCatching { session { s -> s.talk(listOf(path) + params.map { "=${it.key}=${it.value}" }); Unit } }

    /**
     * Unlike runCommand, this returns the reply rows that talk produces.
     */
    override suspend fun call(
        path: String,
        params: Map<String, String>,
    ): Result<List<Map<String, String>>> =
        runCatching { session { s -> s.talk(listOf(path) + params.map { "=${it.key}=${it.value}" }) } }

    override suspend fun listTableFields(
        path: String,
        filters: Map<String, String>,
        fields: List<String>,
    ): Result<List<Map<String, String>>> =
        runCatching {
            session { s ->
                val words = mutableListOf("$path/print")
                if (fields.isNotEmpty()) {
                    // `.id` is always put first and duplicates are dropped, so fields [name, .id,
                    // name] give `.proplist=.id,name`.
                    val proplist = (listOf(".id") + fields).distinct().joinToString(",")
                    words.add("=.proplist=$proplist")
                }
                // Each filter becomes a `?key=value` query word, added in the map's iteration
                // order.
                for ((k, v) in filters) words.add("?$k=$v")
                s.talk(words)
            }
        }

    /**
     * Applies [verb] to the ids in chunks via `=numbers=`; when a chunk traps, retries its ids
     * one by one. Returns the number of rows touched.
     */
    private suspend fun bulk(
        path: String,
        verb: String,
        ids: List<String>,
        params: Map<String, String>,
    ): Int {
        var touched = 0
        // Blank ids are dropped and duplicates removed before chunking. So 120 distinct ids go out
        // as chunks of 50, 50 and 20, and an empty list sends nothing and returns 0.
        for (chunk in ids.filter { it.isNotBlank() }.distinct().chunked(BULK_CHUNK)) {
            val chunked =
                runCatching {
                    session { s ->
                        s.talk(
                            listOf("$path/$verb", "=numbers=${chunk.joinToString(",")}") +
                                params.map { "=${it.key}=${it.value}" },
                        )
                    }
                }
            if (chunked.isSuccess) {
                // A successful chunk counts every id in it as touched.
                touched += chunk.size
                continue
            }
            val error = chunked.exceptionOrNull()
            // Only a router trap falls back to single rows; anything else propagates.
            if (error is CancellationException) throw error
            if (error !is RouterOsTrapException) throw error!!
            // Each id is retried with `=.id=`, so one bad id only loses itself.
            for (id in chunk) {
                val single =
                    runCatching {
                        session { s ->
                            s.talk(listOf("$path/$verb", "=.id=$id") + params.map { "=${it.key}=${it.value}" })
                        }
                    }
                if (single.isSuccess) {
                    touched++
                } else {
                    val e = single.exceptionOrNull()
                    // Any other per-id failure is skipped without counting, so the total can be
                    // below the number of distinct ids.
                    if (e is CancellationException) throw e
                }
            }
        }
        return touched
    }

    /*
     * Sends write commands to a RouterOS router over the API protocol, reading the router settings
     * from `config`, which must be set before any call. Batch adds run in one session and record one
     * result per row in a pre-filled array, so a failure partway through still reports the rows that
     * finished. Set and remove go through `bulk` and are wrapped in `Result`. `runDetached` tries each
     * endpoint in turn, logs in, checks the router's identity before sending the command, and stores
     * the accepted host in `preferredHost`.
     */

    override suspend fun addRowsBatch(
        path: String,
        rows: List<Map<String, String>>,
    ): Result<List<BatchWriteResult>> {
        // Each slot starts as `Unknown`, so rows that `writeBatch` never reaches keep that state
        // if the session fails midway.
        val results = Array<BatchWriteResult>(rows.size) { BatchWriteResult.Unknown }
        if (rows.isEmpty()) return Result.success(emptyList())
        val outcome = runCatching {
            session { s ->
                s.writeBatch(
                    rows.map { row -> listOf("$path/add") + row.map { (k, v) -> "=$k=$v" } },
                    results,
                )
            }
        }
        val e = outcome.exceptionOrNull()
        // Rethrown so that coroutine cancellation propagates instead of being turned into a
        // `Result`.
        if (e is CancellationException) throw e
        // Routeur injoignable : echec global ; sinon on renvoie le resultat ligne par ligne.
        if (e is RouterUnreachableException) return Result.failure(e)
        // Any other failure still returns success, holding whatever `writeBatch` filled in.
        return Result.success(results.toList())
    }

    override suspend fun setRows(
        path: String,
        ids: List<String>,
        params: Map<String, String>,
    ): Result<Int> = runCatching {
        bulk(path, "set", ids, params)
    }

    override suspend fun removeRows(path: String, ids: List<String>): Result<Int> = runCatching {
        bulk(path, "remove", ids, emptyMap())
    }

    override suspend fun runDetached(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        withContext(Dispatchers.Default) {
            val cfg = config ?: error("Routeur non connecte. Appelez connect() d'abord.")
            val endpoints = orderedEndpoints(cfg)
            val sentence = buildList {
                add(path)
                for ((k, v) in params) add("=$k=$v")
            }
            var lastError: Throwable? = null
            val diag = StringBuilder()
            // A failure before the identity is accepted is logged to `diag`, and the loop moves on
            // to the next endpoint.
            for ((host, p) in endpoints) {
                var socket: RawSocket? = null
                var claimed = false
                try {
                    val (ct, rt) = timeoutsFor(cfg, host)
                    socket = openSocket(host, p, ct, rt, cfg.useTls)
                    val session = Session(socket)
                    session.login(cfg.username, cfg.password)
                    // Verifie l'identite du routeur AVANT d'envoyer la commande.
                    val id = session.readIdentity()
                    if (!cfg.acceptsEndpointIdentity(host, id)) {
                        // For example, a blank identity falls back to the serial number in the
                        // message.
                        val other = id.identity.ifBlank { id.serialNumber }
                        lastError = IllegalStateException(
                            "Autre routeur sur $host ($other)",
                        )
                        diag.append("[$host:$p identite '${id.identity}' refusee] ")
                        socket?.close(); socket = null
                        continue
                    }
                    // `claimed` is set before sending, so a failure inside `talkDetached` is
                    // rethrown rather than resending the sentence to another endpoint.
                    claimed = true; preferredHost = host
                    session.talkDetached(sentence)
                    socket?.close(); socket = null
                    return@withContext
                } catch (t: Throwable) {
                    lastError = t
                    // Hote deja confirme : on propage sans retenter un autre endpoint.
                    if (claimed) throw t
                    diag.append("[$host:$p ${t::class.simpleName}: ${t.message}] ")
                } finally {
                    // Closes the socket on every exit path. The normal paths null it first, so it
                    // is never closed twice.
                    runCatching { socket?.close() }
                }
            }
            // Reached only when every endpoint failed or was refused.
            throw friendlyUnreachable(cfg, endpoints, lastError, diag.toString())
        }
    }

    /*
     * Implements the client side of the RouterOS API word protocol over a raw socket. Each sentence is
     * a list of words, each prefixed with its variable-length size and ended by a zero-length word.
     * `writeSentence`/`encodeLength` send sentences and `readSentence`/`readLength`/`readWord` read
     * them back. `login` must run first on a fresh socket. The `talk` methods then exchange one
     * command at a time, while `readBatch` and `writeBatch` pipeline several tagged commands behind a
     * single flush. All methods share one socket, so calls on a session must not interleave.
     */

    /** Session authentifiee : parle le protocole de mot RouterOS API sur le socket ouvert. */
    class Session(private val socket: RawSocket) {
        /**
         * Before each outgoing sentence, it is notified with that sentence's first word, which is
         * the command path.
         */
        val operationSafety = RouterOperationSafety()

        /** Login post-6.43 : /login nom + mot de passe en clair, sans challenge MD5. */
        fun login(user: String, password: String) {
            val words = listOf("/login", "=name=$user", "=password=$password")
            // Holds the last `!trap` message. Reading continues to `!done` so the socket is left
            // at a sentence boundary before the refusal is thrown.
            var trap: String? = null
            writeSentence(words)
            while (true) {
                val sentence = readSentence()
                if (sentence.isEmpty()) continue
                when (sentence[0]) {
                    "!done" -> {
                        // Post-6.43, success returns no 'ret' field. Historical MD5 mode returns
                        // a 32-character ret challenge, which this client intentionally does not handle.
                        val ret = parseAttrs(sentence.drop(1))["ret"]
                        // A `ret` of exactly 32 characters marks the challenge reply; any other
                        // `ret`, or none, is treated as success.
                        if (ret != null && ret.length == 32) {
                            throw RuntimeException("Routeur en mode login historique (pre-6.43) non pris en charge.")
                        }
                        if (trap != null) throw RuntimeException("Identifiants refuses: $trap")
                        return
                    }
                    "!trap" -> trap = parseAttrs(sentence.drop(1))["message"]
                    "!fatal" -> throw RuntimeException("Login refuse (fatal).")
                }
            }
        }

        fun readIdentity(): RouterIdentity {
            // All four prints are pipelined in one round trip; each result is taken by its index
            // in this list.
            val results = readBatch(listOf(
                listOf("/system/resource/print", "=.proplist=version,board-name"),
                listOf("/system/identity/print", "=.proplist=name"),
                listOf("/system/routerboard/print", "=.proplist=serial-number"),
                listOf("/system/license/print", "=.proplist=system-id"),
            ))
            // A trap on resource or identity is rethrown as `RouterOsTrapException`. A failed
            // routerboard or license print only yields an empty map, so serial and system-id
            // become empty strings.
            val res = results[0].getOrThrow().firstOrNull().orEmpty()
            val id = results[1].getOrThrow().firstOrNull().orEmpty()
            val routerboard = results[2].getOrNull()?.firstOrNull().orEmpty()
            val license = results[3].getOrNull()?.firstOrNull().orEmpty()
            return RouterIdentity(
                id["name"] ?: "MikroTik",
                res["version"] ?: "unknown",
                res["board-name"],
                (routerboard["serial-number"] ?: "").trim(),
                (license["system-id"] ?: "").trim(),
            )
        }

        /** Envoie [words] et collecte toutes les sentences !re jusqu'a !done / !trap. */
        fun talk(words: List<String>): List<Map<String, String>> {
            writeSentence(words)
            val rows = ArrayList<Map<String, String>>()
            // The trap is only recorded here. The loop keeps reading until `!done`, and then the
            // exception replaces any rows already collected.
            var trap: String? = null
            while (true) {
                val sentence = readSentence()
                if (sentence.isEmpty()) continue
                when (sentence[0]) {
                    "!re" -> rows += parseAttrs(sentence.drop(1))
                    "!done" -> break
                    "!trap" -> trap = parseAttrs(sentence.drop(1))["message"] ?: "erreur RouterOS"
                    "!fatal" -> throw RouterTransportException("RouterOS fatal: ${sentence.drop(1).joinToString(" ")}")
                }
            }
            trap?.let { throw RouterOsTrapException(it) }
            return rows
        }

        /**
         * Envoie [words] et draine la reponse jusqu'a !done : les erreurs RouterOS (!trap / !fatal)
         * remontent a l'appelant, une coupure pendant le drainage est ignoree.
         */
        fun talkDetached(words: List<String>) {
            writeSentence(words)
            // Only `RouterOsTrapException` escapes this try. Any other error while draining,
            // including a `RouterTransportException` from `readSentence`, ends the call silently.
            try {
                while (true) {
                    val sentence = readSentence()
                    if (sentence.isEmpty()) continue
                    when (sentence[0]) {
                        "!done" -> return
                        "!trap" -> throw RouterOsTrapException(parseAttrs(sentence.drop(1))["message"] ?: "erreur RouterOS")
                        "!fatal" -> throw RouterOsTrapException("RouterOS fatal: ${sentence.drop(1).joinToString(" ")}")
                    }
                }
            } catch (error: Throwable) {
                // Coupure pendant le drainage : ignoree, seules les erreurs RouterOS remontent.
                if (error is RouterOsTrapException) throw error
            }
        }

        /** "=cle=valeur" -> [cle]=valeur. Les attributs non-"=" (ex. !done .tag=...) sont ignores. */
        private fun parseAttrs(words: List<String>): Map<String, String> {
            val map = LinkedHashMap<String, String>()
            for (word in words) {
                // Words such as `.tag=jpc0` or `ret` without a leading `=` are skipped. A word
                // like `=disabled` with no second `=` maps to an empty string.
                if (!word.startsWith("=")) continue
                val body = word.substring(1)
                // Only the first `=` splits key from value, so values may themselves contain `=`.
                val eq = body.indexOf('=')
                if (eq < 0) {
                    map[body] = ""
                } else {
                    map[body.substring(0, eq)] = body.substring(eq + 1)
                }
            }
            return map
        }

        private fun writeSentence(words: List<String>, flush: Boolean = true) {
            // This runs outside the try below, so whatever it throws reaches the caller unwrapped.
            operationSafety.sending(words.firstOrNull().orEmpty())
            try {
                val encodedWords = words.map { it.encodeToByteArray() }
                // Le dernier octet reste a 0 : mot de longueur nulle qui termine la sentence.
                val total = encodedWords.sumOf { bytes -> encodeLength(bytes.size).size + bytes.size } + 1
                val packet = ByteArray(total)
                var position = 0
                encodedWords.forEach { word ->
                    val prefix = encodeLength(word.size)
                    prefix.copyInto(packet, position)
                    position += prefix.size
                    word.copyInto(packet, position)
                    position += word.size
                }
                socket.write(packet)
                if (flush) socket.flush()
            } catch (error: RouterTransportException) {
                // Transport errors pass through unchanged; every other failure is wrapped so
                // callers catch a single exception type.
                throw error
            } catch (error: Throwable) {
                throw RouterTransportException("Ecriture impossible : connexion perdue.", error)
            }
        }

        /**
         * Expedie un lot de mutations AVANT d'attendre la moindre reponse : chaque commande porte
         * son tag (.tag=jpwN), un seul flush suffit pour tout le groupe. Les !done sont corrélés
         * par ce tag et le résultat de chaque commande est écrit dans [outcomes] à son indice.
         */
        fun writeBatch(commands: List<List<String>>, outcomes: Array<BatchWriteResult>) {
            if (commands.isEmpty()) return
            // Marks which tags have reached `!done`. A second reply for a finished tag is rejected
            // as uncorrelated.
            val doneByTag = BooleanArray(commands.size)
            // Writes are buffered (`flush = false`) so the whole batch leaves in the single flush
            // below. The tag suffix is the command's index in `commands`.
            commands.forEachIndexed { index, command -> writeSentence(command + ".tag=jpw$index", flush = false) }
            try {
                socket.flush()
            } catch (error: Throwable) {
                throw RouterTransportException("Envoi groupé interrompu", error)
            }
            var remaining = commands.size
            val traps = arrayOfNulls<String>(commands.size)
            while (remaining > 0) {
                val sentence = readSentence()
                if (sentence.isEmpty()) continue
                // `!fatal` aborts the whole batch as a transport failure, even if some commands
                // have already completed.
                if (sentence[0] == "!fatal") throw RouterTransportException("Session RouterOS interrompue")
                // Every reply must carry a `jpw` tag. An untagged sentence ends the batch with an
                // exception, and earlier `outcomes` stay as already written.
                val tag = sentence.firstOrNull { it.startsWith(".tag=jpw") }
                    ?.removePrefix(".tag=jpw")?.toIntOrNull()
                    ?: throw RouterTransportException("Réponse RouterOS non corrélée")
                if (tag !in commands.indices || doneByTag[tag]) {
                    throw RouterTransportException("Réponse RouterOS non corrélée")
                }
                // Sentences other than `!trap`/`!done` are accepted but ignored once their tag
                // checks out.
                when (sentence[0]) {
                    "!trap" -> traps[tag] = parseAttrs(sentence.drop(1))["message"] ?: "Erreur RouterOS"
                    "!done" -> {
                        doneByTag[tag] = true
                        remaining--
                        outcomes[tag] = traps[tag]?.let { BatchWriteResult.Failed(it) } ?: BatchWriteResult.Ok
                    }
                }
            }
        }

        /**
         * Exécute un lot de requêtes lecture-seule EN PARALLÈLE sur la connexion routeur :
         * chaque commande porte son tag (.tag=jpcN) et un seul flush TCP précède l'attente des
         * réponses ; les !re/!done sont corrélés par tag. Seules les commandes /print sont acceptées.
         */
        fun readBatch(commands: List<List<String>>): List<Result<List<Map<String, String>>>> {
            // Runs before the empty check; an empty list passes vacuously and yields an empty
            // result.
            require(commands.all { command -> command.firstOrNull()?.endsWith("/print") == true })
            if (commands.isEmpty()) return emptyList()
            val rowsByTag = List(commands.size) { ArrayList<Map<String, String>>() }
            val trapsByTag = arrayOfNulls<String>(commands.size)
            val doneByTag = BooleanArray(commands.size)
            // Tags use the `jpc` prefix, separate from `writeBatch`'s `jpw`, and reuse the command
            // index as the key into the three per-tag arrays.
            commands.forEachIndexed { tag, command -> writeSentence(command + ".tag=jpc$tag", flush = false) }
            try {
                socket.flush()
            } catch (error: Throwable) {
                throw RouterTransportException("Envoi groupé interrompu", error)
            }
            var remaining = commands.size
            while (remaining > 0) {
                val sentence = readSentence()
                if (sentence.isEmpty()) continue
                if (sentence[0] == "!fatal") throw RouterTransportException("Session RouterOS interrompue")
                val tag = sentence.firstOrNull { it.startsWith(".tag=jpc") }
                    ?.removePrefix(".tag=jpc")?.toIntOrNull()
                    ?: throw RouterTransportException("Réponse RouterOS non corrélée")
                if (tag !in commands.indices || doneByTag[tag]) {
                    throw RouterTransportException("Réponse RouterOS non corrélée")
                }
                when (sentence[0]) {
                    "!re" -> rowsByTag[tag] += parseAttrs(sentence.drop(1))
                    "!trap" -> trapsByTag[tag] = parseAttrs(sentence.drop(1))["message"] ?: "Erreur RouterOS"
                    "!done" -> {
                        doneByTag[tag] = true
                        remaining--
                    }
                }
            }
            // Results keep the order of `commands`. A traps-bearing command fails even if it also
            // returned `!re` rows, and those rows are dropped.
            return rowsByTag.indices.map { tag ->
                trapsByTag[tag]?.let { Result.failure(RouterOsTrapException(it)) } ?: Result.success(rowsByTag[tag].toList())
            }
        }

        /** Lit une sentence (liste de mots jusqu'au mot de longueur 0). */
        private fun readSentence(): List<String> = try {
            val words = ArrayList<String>()
            while (true) {
                val length = readLength()
                if (length == 0) break
                words.add(readWord(length).decodeToString())
            }
            words
        } catch (error: RouterTransportException) {
            throw error
        } catch (error: Throwable) {
            // Any lower-level failure, such as end of stream or an I/O error, is reported as a
            // lost connection.
            throw RouterTransportException("Lecture impossible : connexion perdue.", error)
        }

        /** Lit un mot de [length] octets ; le tampon grandit au fil des octets effectivement recus. */
        private fun readWord(length: Int): ByteArray {
            if (length < 0) throw RouterTransportException("Longueur de mot RouterOS invalide.")
            // The initial buffer is capped at 64 KiB, so a huge declared length does not allocate
            // up front. Example: 200000 is read in chunks of 65536, 65536, then 68928, with the
            // buffer growing to 131072 and then 200000.
            var data = ByteArray(minOf(length, 65536))
            var filled = 0
            while (filled < length) {
                if (filled == data.size) data = data.copyOf(minOf(length.toLong(), data.size * 2L).toInt())
                val chunk = ByteArray(data.size - filled)
                // `readFully` must fill the whole chunk; a short stream surfaces as an exception
                // wrapped by `readSentence`.
                socket.readFully(chunk)
                chunk.copyInto(data, filled)
                filled += chunk.size
            }
            return data
        }

        /**
         * A negative value from `readByte` is treated as end of stream. Otherwise the mask keeps
         * the byte in 0..255.
         */
        private fun readUnsignedByte(): Int = socket.readByte().also { value ->
            if (value < 0) throw RouterTransportException("Connexion routeur interrompue.")
        } and 0xFF

        private fun readLength(): Int {
            val c = readUnsignedByte()
            // The leading bits of the first byte give the field size. Example: bytes 0x80 0xC8
            // match `10xxxxxx`, giving `(0x00 shl 8) or 0xC8 = 200`.
            return when {
                (c and 0x80) == 0x00 -> c
                (c and 0xC0) == 0x80 -> ((c and 0x3F) shl 8) or readUnsignedByte()
                (c and 0xE0) == 0xC0 -> ((c and 0x1F) shl 16) or (readUnsignedByte() shl 8) or readUnsignedByte()
                (c and 0xF0) == 0xE0 -> ((c and 0x0F) shl 24) or (readUnsignedByte() shl 16) or
                    (readUnsignedByte() shl 8) or readUnsignedByte()
                else -> (readUnsignedByte() shl 24) or (readUnsignedByte() shl 16) or
                    (readUnsignedByte() shl 8) or readUnsignedByte()
            }
        }

        /** Encode une longueur au format longueur-variable de l'API mot RouterOS. */
        @Suppress("MagicNumber")
        private fun encodeLength(length: Int): ByteArray = when {
            // Ranges are below 128, 16384, 2097152 and 268435456 for 1 to 4 bytes. Anything larger
            // uses 5 bytes.
            length < 0x80 -> byteArrayOf(length.toByte())
            length < 0x4000 -> {
                // Example: 200 becomes `0x80C8`, sent as 0x80 0xC8, which `readLength` decodes
                // back to 200.
                val v = length or 0x8000
                byteArrayOf((v shr 8).toByte(), v.toByte())
            }
            length < 0x200000 -> {
                val v = length or 0xC00000
                byteArrayOf((v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
            }
            length < 0x10000000 -> {
                val v = length or 0xE0000000.toInt()
                byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
            }
            else -> byteArrayOf(
                0xF0.toByte(), (length shr 24).toByte(), (length shr 16).toByte(),
                (length shr 8).toByte(), length.toByte(),
            )
        }
    }
}
