/*
 * Manages hotspot tickets and their sales for the active router site, using one SQL database, a
 * RouterOS client and the app preferences. Most reads are scoped by prefs.activeRouterId: listing
 * and reports fall back to all sites when it is null, while recentSales returns nothing and
 * expireDueTickets does nothing. Operations that touch the router read or delete hotspot users
 * through the client, and change the local ticket status only after the router call succeeds;
 * changes are then announced on syncBus. The report methods build on one another: periodRange and
 * previousRange produce epoch-ms windows, salesReport groups the sales ledger per plan, summarize
 * and salesComparison compare two windows, and the text and CSV builders format the result.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncBus
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.report.CsvExport
import com.obtelin.ticket.data.report.PerformanceReport
import com.obtelin.ticket.data.report.ReportWindow
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.db.SaleEntity
import com.obtelin.ticket.db.TicketEntity
import com.obtelin.ticket.domain.model.DashboardStats
import com.obtelin.ticket.domain.model.ReportPeriod
import com.obtelin.ticket.domain.model.SalesComparison
import com.obtelin.ticket.domain.model.SalesReportRow
import com.obtelin.ticket.domain.model.SalesSummary
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketCharMode
import com.obtelin.ticket.domain.model.TicketCredentialType
import com.obtelin.ticket.domain.model.TicketStatus
import com.obtelin.ticket.domain.model.TrendPoint
import com.obtelin.ticket.platform.secureRandomIndex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Génération de tickets, inventaire et rapports de ventes.
 */
public class TicketRepository(
    internal val db: ObteLinDatabase,
    internal val client: MikrotikClient,
    internal val planRepository: PlanRepository,
    internal val prefs: AppPreferences,
    internal val syncBus: CloudSyncBus,
    internal val routerRepository: RouterRepository,
    internal val cloudSession: CloudSession,
) {
    // Verrou des générations de lots.
    internal val generationMutex = Mutex()

    /** Rapport de performance d'un site sur [window], filtrable par plan et par opérateur. */
    public suspend fun performanceReport(
        routerId: String, window: ReportWindow,
        plan: String? = null, operator: String? = null,
    ): PerformanceReport = withContext(Dispatchers.Default) {
        // Delegates to performanceReportFromCloud and passes every filter through unchanged; the
        // work runs on Dispatchers.Default so the caller's thread is not blocked.
        PerformanceReportBlock(window, this@TicketRepository, routerId, plan, operator)()
    }

    /** Tickets du site actif (ou de tous les sites sans site actif), filtrés par recherche. */
    public fun listTickets(query: String = ""): List<Ticket> {
        // The active site is read once at the start, so one call uses a single scope even if the
        // preference changes during the query.
        val routerId = prefs.activeRouterId
        // Four cases from the two inputs: no site and blank query gives every ticket; no site with
        // a query searches all sites; a site with a blank query lists that site; a site with a
        // query searches within it. The query string is passed twice because the search queries
        // take it for two parameters.
        val entities = when {
            routerId == null && query.isBlank() -> db.obteLinDatabaseQueries.selectAllTickets()
                .executeAsList()
            routerId == null -> db.obteLinDatabaseQueries.selectTicketsByQuery(query, query)
                .executeAsList()
            query.isBlank() -> db.obteLinDatabaseQueries.selectTicketsByRouter(routerId)
                .executeAsList()
            else -> db.obteLinDatabaseQueries.selectTicketsByQueryRouter(routerId, query, query)
                .executeAsList()
        }
        return entities.map { it.toDomain() }
    }

    /** Réaffecte au site donné les ventes encore sans site. */
    public fun backfillSaleRouter(routerId: String) {
        // A blank id returns without touching the database, so sales are never assigned to an
        // empty site.
        if (routerId.isBlank()) return
        db.obteLinDatabaseQueries.backfillSaleRouter(routerId)
        syncBus.notifyChanged()
    }

    /** Toutes les fiches de tous les sites — sauvegarde uniquement. */
    public fun listAllTicketsForBackup(): List<Ticket> =
        db.obteLinDatabaseQueries.selectAllTickets().executeAsList().map { it.toDomain() }

    /**
     * Restaure un snapshot de fiches locales, sans les pousser vers un routeur. Une
     * vente est (ré)inscrite pour chaque fiche non ACTIVE afin que les revenus/rapports
     * soient restaurés.
     */
    public fun restoreTickets(tickets: List<Ticket>) {
        // Each ticket is written with persist first, so its record exists before the matching sale
        // is added.
        for (t in tickets) {
            persist(t)
            if (t.status != TicketStatus.ACTIVE) {
                // The sale id is "sale-" followed by the ticket id, so ticket "abc" gets sale
                // "sale-abc". The ticket's price and creation time stand in for the amount and the
                // sale time. ACTIVE tickets get no sale, which leaves them out of revenue.
                db.obteLinDatabaseQueries.insertSale(
                    id = "sale-" + t.id, ticketId = t.id, planName = t.planName,
                    amount = t.price, soldAtEpochMs = t.createdAtEpochMs,
                    operatorId = t.operatorId, routerId = t.routerId,
                )
            }
        }
    }

    /**
     * Liste LIVE : lit directement les utilisateurs hotspot du routeur, puis enrichit
     * avec les métadonnées (mot de passe, date de vente, statut) connues de la base.
     */
    public suspend fun listTicketsLive(query: String = ""): Result<List<Ticket>> =
        withContext(Dispatchers.Default) {
            // Without an active site the method returns a failure before any network call.
            val site = routerRepository.getActiveRouter()
                ?: return@withContext Result.failure(IllegalStateException("Aucun routeur actif."))
            // Ensures the router connection is up before the table read; this call's own result is
            // not checked, so a failure surfaces through listTableFields below.
            routerRepository.ensureConnected()
            // Only the listed columns are requested; a read failure becomes this method's failure
            // without touching the database.
            val rows = client.listTableFields(
                path = "/ip/hotspot/user",
                fields = listOf("name", "password", "profile", "comment", "disabled", "uptime", "limit-uptime"),
            ).getOrElse { return@withContext Result.failure(it) }
            // Le site actif peut changer pendant la lecture réseau : on n'applique pas les
            // comptes lus à un autre site.
            val stillActive = routerRepository.getActiveRouter()
            // A null active site also counts as a change. The change is reported as a failed
            // Result.
            if (stillActive?.id != site.id) {
                return@withContext Result.failure(IllegalStateException("Le site actif a changé."))
            }
            // Comptes portant un commentaire qui ne commence ni par « vc » ni par « up » :
            // réconciliés avec les ventes du site actif.
            val systemUsernames = rows
                .asSequence()
                .filter { !it["name"].isNullOrBlank() }
                .filter { row ->
                    val comment = row["comment"].orEmpty().trim().lowercase()
                    // Comments are trimmed and lowercased first. For example, "vc-123" and "Up 5"
                    // are excluded, "system" is included, and an empty or missing comment is
                    // excluded.
                    comment.isNotEmpty() && !comment.startsWith("vc") && !comment.startsWith("up")
                }
                .map { it["name"]!! }
                .toSet()
            // Runs before the local tickets are read, so the records loaded on the next line
            // already reflect the reconciliation.
            routerRepository.reconcileUsageRevenue(site.id, systemUsernames)
            // Local records are keyed by username. If two records share a username, associateBy
            // keeps the last one.
            val tickets = db.obteLinDatabaseQueries.selectTicketsByRouter(site.id)
                .executeAsList()
                .map { it.toDomain() }
                .associateBy { it.username }
            // Each router row with a name becomes a Ticket that uses local metadata where it
            // exists and router values otherwise; rows without a name are dropped.
            Result.success(
                rows
                    .asSequence()
                    .filter { !it["name"].isNullOrBlank() }
                    .map { row ->
                        val username = row["name"]!!
                        // A null meta means the account exists only on the router, so the fields
                        // below fall back to router values or defaults.
                        val meta = tickets[username]
                        // Fallback order: the stored password, then a non-blank router password,
                        // then the username. A router-only row named "4821" with a blank password
                        // ends up with password "4821".
                        val password = meta?.password
                            ?: row["password"].takeUnless { it.isNullOrBlank() }
                            ?: username
                        // For accounts without a local record, a password equal to the username is
                        // treated as a voucher code. In the "4821" example the fallback password
                        // matches, so it becomes VOUCHER_CODE.
                        val credentialType = meta?.credentialType
                            ?: if (password == username) TicketCredentialType.VOUCHER_CODE
                            else TicketCredentialType.USER_PASS_DIFF
                        // Only the exact string "true" marks the account disabled; a missing field
                        // counts as enabled.
                        val disabled = row["disabled"].orEmpty() == "true"
                        // The id comes from the local record, then the router row id, then the
                        // username, so every entry gets a non-null id.
                        Ticket(
                            id = meta?.id ?: row[".id"] ?: username,
                            planId = meta?.planId.orEmpty(),
                            planName = meta?.planName ?: row["profile"].orEmpty(),
                            username = username,
                            password = password,
                            credentialType = credentialType,
                            status = when {
                                // The router's disabled flag wins over any local status, so a
                                // locally ACTIVE ticket shows as INVALIDATED once it is disabled
                                // on the router.
                                disabled -> TicketStatus.INVALIDATED
                                // Accounts known only to the router have no creation time or
                                // price, so they get 0 and do not add to totals. For the comment,
                                // an empty router comment still wins, because ?: falls back only
                                // when the value is null.
                                meta != null -> meta.status
                                else -> TicketStatus.ACTIVE
                            },
                            createdAtEpochMs = meta?.createdAtEpochMs ?: 0L,
                            expiresAtEpochMs = meta?.expiresAtEpochMs,
                            price = meta?.price ?: 0.0,
                            routerId = meta?.routerId ?: site.id,
                            operatorId = meta?.operatorId,
                            // Le commentaire routeur prime ; sinon le commentaire local.
                            comment = row["comment"] ?: meta?.comment.orEmpty(),
                            sellingPrice = meta?.sellingPrice ?: 0.0,
                            hotspotDns = meta?.hotspotDns.orEmpty(),
                        )
                    }
                    .filter { it.matches(query) }
                    .toList(),
            )
        }

    /**
     * Génère un lot de [count] tickets pour le plan donné ; [onProgress] reçoit
     * l'avancement.
     */
    public suspend fun generateTickets(
        planId: String,
        count: Int,
        credentialType: TicketCredentialType,
        routerId: String,
        operatorId: String? = null,
        pinLength: Int = 8,
        prefix: String = "",
        charMode: TicketCharMode = TicketCharMode.NUMBERS,
        comment: String = "",
        timeLimit: String = "",
        dataLimitBytesOverride: Long? = null,
        hotspotDns: String = "",
        hotspotServer: String = "all",
        onProgress: suspend (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Result<List<Ticket>> = withContext(Dispatchers.Default) {
        // Passes every parameter to GenerateTicketBatch under named arguments and returns its
        // Result unchanged; the work runs on Dispatchers.Default.
        GenerateTicketBatch(
            repository = this@TicketRepository,
            count = count,
            pinLength = pinLength,
            prefix = prefix,
            timeLimit = timeLimit,
            dataLimitBytesOverride = dataLimitBytesOverride,
            planId = planId,
            routerId = routerId,
            hotspotServer = hotspotServer,
            credentialType = credentialType,
            comment = comment,
            onProgress = onProgress,
            charMode = charMode,
            operatorId = operatorId,
            hotspotDns = hotspotDns,
        )(this)
    }

    /**
     * Vérifie le lot après le push : comparaison des utilisateurs du routeur, comptage
     * OK/MANQUANT/MAUVAIS, et avertissement si une page de connexion du serveur
     * n'accepte pas les codes.
     */
    public suspend fun verifyBatch(
        tickets: List<Ticket>,
        hotspotServer: String,
    ): Result<BatchCheck> = withContext(Dispatchers.Default) {
        // runCatching turns any exception below, including from getOrThrow, into a failed Result.
        runCatching {
            routerRepository.ensureConnected()
            // The hotspot users are read once and indexed by name, so each ticket is looked up in
            // a map and the router is not queried again per ticket.
            val onRouter = client.listTableFields("/ip/hotspot/user",
                fields = listOf("name", "password", "profile", "server", "disabled")
            ).getOrThrow().associateBy { it["name"] }
            // A ticket lands in at most one of these lists: missing skips the checks through
            // continue, and mismatch is added at most once per ticket.
            val missing = mutableListOf<String>()
            val mismatch = mutableListOf<String>()
            for (t in tickets) {
                val rr = onRouter[t.username]
                // Missing means no router user with this exact username.
                if (rr == null) { missing += t.username; continue }
                // If the plan cannot be resolved, wantedProfile is null and the profile is not
                // checked.
                val wantedProfile = planRepository.resolvePlan(t.planId)?.routerProfileName
                // A missing router password counts as empty, so it matches only a ticket with an
                // empty password.
                val pwdBad = (rr["password"].orEmpty()) != t.password
                val profBad = wantedProfile != null && rr["profile"] != wantedProfile
                // A blank hotspotServer skips this check. A blank router server is read as "all",
                // so with hotspotServer "hs1" a user whose server is blank is a mismatch.
                val serverBad = hotspotServer.isNotBlank() &&
                    (rr["server"].takeUnless { it.isNullOrBlank() } ?: "all") != hotspotServer
                // A disabled account is a mismatch even when the password, profile and server all
                // match.
                if (pwdBad || profBad || serverBad || rr["disabled"] == "true") {
                    mismatch += t.username
                }
            }

            // Diagnostic page de connexion : seuls les serveurs actifs utilisés par le lot
            // comptent ("all" couvre tous les serveurs).
            val servers = client.listTableFields("/ip/hotspot",
                fields = listOf("name", "profile", "disabled")).getOrNull().orEmpty()
                .filter { it["disabled"] != "true" && (hotspotServer == "all" || it["name"] == hotspotServer) }
            // Failed server or profile reads turn into empty lists through getOrNull().orEmpty(),
            // so the diagnostic is simply skipped and the user check still returns a result.
            val profiles = client.listTableFields("/ip/hotspot/profile",
                fields = listOf("name", "login-by")).getOrNull().orEmpty()
                .associateBy { it["name"] }
            // Sans http-chap, http-pap ni https, la page de connexion n'accepte pas les codes.
            val incompatible = servers
                .filter { srv ->
                    val loginBy = profiles[srv["profile"]]?.get("login-by")
                        .orEmpty().split(',').map { it.trim() }
                    // login-by is split on commas and trimmed. "mac,cookie" makes the server
                    // incompatible; "http-chap, mac" does not. A server whose profile is missing
                    // gets an empty list and is reported.
                    loginBy.none { it == "http-chap" || it == "http-pap" || it == "https" }
                }
                .mapNotNull { it["name"] }
            // okCount subtracts both lists from the total; with 10 tickets, 1 missing and 2
            // mismatched, okCount is 7. loginPageIssue stays null when every server in use accepts
            // codes.
            BatchCheck(
                total = tickets.size,
                ok = tickets.size - missing.size - mismatch.size,
                missing = missing, mismatched = mismatch,
                loginIssue = if (incompatible.isEmpty()) null
                else "La page de connexion de ${incompatible.joinToString(", ")} " +
                    "n'accepte pas les codes (mode de connexion sans identifiant/mot de passe).",
            )
        }
    }

    /** Invalide un ticket : suppression du hotspot user sur le routeur, puis en base. */
    public suspend fun invalidate(ticketId: String): Result<Unit> = withContext(Dispatchers.Default) {
        // The lookup goes through listTickets, so only tickets in the current site scope can be
        // found; an unknown id fails before any router call.
        val ticket = listTickets().firstOrNull { it.id == ticketId }
            ?: return@withContext Result.failure(IllegalArgumentException("Ticket not found"))
        // Reconnexion au routeur avant la suppression.
        routerRepository.ensureConnected()
        // The local status becomes INVALIDATED and the change is announced only when the router
        // deletion succeeds; on failure the record is left as it was.
        client.deleteHotspotUser(ticket.username).fold(
            onSuccess = {
                db.obteLinDatabaseQueries.updateTicketStatus("INVALIDATED", ticketId)
                syncBus.notifyChanged()
                Result.success(Unit)
            },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Supprime le compte hotspot EN DIRECT puis passe la fiche locale correspondante
     * (même id ou même identifiant) en INVALIDATED.
     */
    public suspend fun invalidateLive(ticket: Ticket): Result<Unit> = withContext(Dispatchers.Default) {
        // Any exception, including the router failure rethrown on the next line, becomes a failed
        // Result.
        runCatching {
            // getOrThrow stops the method before any local change if the router deletion fails.
            client.deleteHotspotUser(ticket.username).getOrThrow()
            // Matches on id or username, so a ticket built from a live router row (whose id may be
            // the router id or the username) still finds its record; only the first match is
            // updated.
            listTickets().firstOrNull { it.id == ticket.id || it.username == ticket.username }
                ?.let { db.obteLinDatabaseQueries.updateTicketStatus("INVALIDATED", it.id) }
            // The change is announced even when no local record matched, because the router
            // account was already removed.
            syncBus.notifyChanged()
        }
    }

    /**
     * Supprime du routeur chaque compte hotspot désactivé et passe les fiches locales
     * correspondantes en INVALIDATED. Renvoie le nombre de comptes supprimés.
     */
    public suspend fun deleteDisabledVouchers(): Result<Int> = withContext(Dispatchers.Default) {
        // A failed table read is returned as the method's failure, before anything is deleted.
        val rows = client.listTable("/ip/hotspot/user").getOrElse { return@withContext Result.failure(it) }
        // Collects the names whose router removal succeeded; it is used both for the returned
        // count and to pick which local records to update.
        val removed = mutableSetOf<String>()
        // Only the exact value "true" selects a row. Rows missing an id or a name are skipped
        // without an error.
        rows.filter { it["disabled"].orEmpty() == "true" }.forEach { row ->
            val identity = row[".id"] ?: return@forEach
            val name = row["name"] ?: return@forEach
            // A failed removal is ignored, so that name is not counted and its local record is
            // left unchanged.
            client.removeRow("/ip/hotspot/user", identity).onSuccess { removed += name }
        }
        // Local updates go through listTickets, so only records in the current site scope are
        // marked, even when a removed name exists elsewhere.
        listTickets().filter { it.username in removed }.forEach {
            db.obteLinDatabaseQueries.updateTicketStatus("INVALIDATED", it.id)
        }
        // Nothing is announced when no account was removed.
        if (removed.isNotEmpty()) syncBus.notifyChanged()
        Result.success(removed.size)
    }

    /**
     * Expiration automatique côté app : passe ACTIVE → EXPIRED les tickets du site actif
     * dont la durée de validité est dépassée (purge aussi l'utilisateur hotspot sur le
     * routeur).
     */
    public suspend fun expireDueTickets(): Int = withContext(Dispatchers.Default) {
        // One timestamp is taken for the whole run and used as the expiry cutoff in the query.
        val now = Clock.System.now().toEpochMilliseconds()
        // Without an active site nothing is expired and 0 is returned.
        val routerId = prefs.activeRouterId ?: return@withContext 0
        // Selection happens once, before the loop; tickets that become due during the loop wait
        // for the next run.
        val due = db.obteLinDatabaseQueries.selectExpiredActiveTicketsByRouter(routerId, now).executeAsList()
        // Returns before reconnecting, so a run with nothing due makes no router call.
        if (due.isEmpty()) return@withContext 0
        // Reconnexion auto avant la série de suppressions.
        routerRepository.ensureConnected()
        // Counts only tickets whose router deletion succeeded; this is the return value.
        var expired = 0
        for (ticket in due) {
            // A reconnect can complete after selection of the previous router. Never
            // delete credentials on the new active router from an old capture.
            if (prefs.activeRouterId != routerId) continue
            // The status becomes EXPIRED only after the router account is gone, which keeps local
            // state from claiming a deletion that failed.
            client.deleteHotspotUser(ticket.username).fold(
                onSuccess = {
                    db.obteLinDatabaseQueries.updateTicketStatus("EXPIRED", ticket.id)
                    expired++
                },
                onFailure = { /* échec : le ticket reste ACTIVE et sera repris au prochain passage */ },
            )
        }
        // The change is announced once per run, and only if at least one ticket expired.
        if (expired > 0) syncBus.notifyChanged()
        expired
    }

    /** Revenus agrégés par plan sur une période [fromEpochMs, toEpochMs]. */
    public fun salesReport(fromEpochMs: Long, toEpochMs: Long): List<SalesReportRow> {
        // Site actif uniquement ; sans site actif, tous les sites.
        val routerId = prefs.activeRouterId
        // Same scoping as ledger: the active site only, or every site when none is active.
        val sales = if (routerId == null) {
            db.obteLinDatabaseQueries.selectSalesBetween(fromEpochMs, toEpochMs).executeAsList()
        } else {
            db.obteLinDatabaseQueries.selectSalesBetweenRouter(routerId, fromEpochMs, toEpochMs)
                .executeAsList()
        }
        // Groups by plan name and sorts by revenue, highest first. Sales of 500 and 500 on plan A
        // and 200 on plan B give A (2 tickets, 1000) then B (1 ticket, 200).
        return sales
            .groupBy { it.planName }
            .map { (plan, planSales) ->
                SalesReportRow(
                    planName = plan,
                    ticketCount = planSales.size,
                    revenue = planSales.sumOf { it.amount },
                )
            }
            .sortedByDescending { it.revenue }
    }

    /** KPI du tableau de bord (fiches du site actif + ventes du site). */
    public fun stats(): DashboardStats {
        // The ticket counts use listTickets, so they follow the same site scope as the revenue
        // figures.
        val tickets = listTickets()
        val tz = TimeZone.currentSystemDefault()
        val now = Clock.System.now()
        val nowMs = now.toEpochMilliseconds()
        // Fenêtres calendaires : aujourd'hui = depuis minuit local (et non les 24 dernières h).
        val todayStartMs = now.toLocalDateTime(tz).date.atStartOfDayIn(tz).toEpochMilliseconds()
        // Unlike today, the week and month windows are rolling: 7 × 86,400,000 = 604,800,000 ms
        // before now, and 30 days the same way.
        val weekStartMs = nowMs - 7L * 86_400_000L
        val monthStartMs = nowMs - 30L * 86_400_000L
        return DashboardStats(
            totalTickets = tickets.size,
            activeTickets = tickets.count {
                // USED tickets count as active alongside ACTIVE ones.
                it.status == TicketStatus.ACTIVE || it.status == TicketStatus.USED
            },
            expiredTickets = tickets.count { it.status == TicketStatus.EXPIRED },
            invalidatedTickets = tickets.count { it.status == TicketStatus.INVALIDATED },
            revenueToday = salesReport(todayStartMs, nowMs).sumOf { it.revenue },
            revenueWeek = salesReport(weekStartMs, nowMs).sumOf { it.revenue },
            revenueMonth = salesReport(monthStartMs, nowMs).sumOf { it.revenue },
            currency = prefs.currency,
        )
    }

    /**
     * Revenus des [days] derniers jours, jour par jour (du plus ancien au plus récent),
     * pour alimenter le graphique des ventes. Une requête [salesReport] par jour.
     */
    public fun dailyRevenueTrend(days: Int): List<TrendPoint> {
        // The time zone and today's date are read once, so every point uses the same calendar.
        val tz = TimeZone.currentSystemDefault()
        val today = Clock.System.now().toLocalDateTime(tz).date
        // back runs from days−1 down to 0, so days = 3 gives the day before yesterday, yesterday
        // and today, oldest first; days ≤ 0 gives an empty list.
        return (days - 1 downTo 0).map { back ->
            val day = today.minus(DatePeriod(days = back))
            val from = day.atStartOfDayIn(tz).toEpochMilliseconds()
            // The end is the next day's local midnight rather than start + 24 h, so a day with a
            // clock change still covers exactly one calendar day.
            val toMs = day.plus(DatePeriod(days = 1)).atStartOfDayIn(tz).toEpochMilliseconds()
            // The label is day then month without zero padding, such as "5/3". Each point runs its
            // own salesReport query.
            TrendPoint(label = "${day.dayOfMonth}/${day.monthNumber}", value = salesReport(from, toMs).sumOf { it.revenue })
        }
    }

    /** Ventes brutes du site actif (ou de tous les sites sans site actif) sur une période. */
    private fun ledger(fromEpochMs: Long, toEpochMs: Long): List<SaleEntity> {
        // With no active site, the ledger covers every site.
        val routerId = prefs.activeRouterId
            ?: return db.obteLinDatabaseQueries.selectSalesBetween(fromEpochMs, toEpochMs).executeAsList()
        return db.obteLinDatabaseQueries.selectSalesBetweenRouter(routerId, fromEpochMs, toEpochMs).executeAsList()
    }

    /** Dernières ventes du site actif ([limit] au plus) ; vide sans site actif. */
    public fun recentSales(limit: Int = 6): List<RecentSale> {
        // Unlike the other reports, no active site means an empty list rather than all sites.
        val routerId = prefs.activeRouterId ?: return emptyList()
        // Local tickets of the site are indexed by id, so each sale finds its username in a map
        // lookup.
        val byId = db.obteLinDatabaseQueries.selectTicketsByRouter(routerId).executeAsList()
            .associateBy { it.id }
        // The limit is converted to Long for the query parameter; the order and the limit itself
        // are applied by the query.
        return db.obteLinDatabaseQueries.selectRecentSalesRouter(routerId, limit.toLong()).executeAsList()
            .map { s ->
                // Vente sans fiche locale : le compte est déduit de l'identifiant de vente.
                val username = byId[s.ticketId]?.username
                    ?: s.ticketId.removePrefix("sale-r-$routerId-")
                RecentSale(s.id, username, s.planName, s.amount, s.soldAtEpochMs)
            }
    }

    /** Revenus regroupés par plan sur une période [fromEpochMs, toEpochMs], décroissants. */
    public fun revenueByPlan(fromEpochMs: Long, toEpochMs: Long): List<TrendPoint> =
        ledger(fromEpochMs, toEpochMs)
            .groupBy { it.planName }
            .map { (plan, sales) -> TrendPoint(plan, sales.sumOf { it.amount }) }
            .sortedByDescending { it.value }

    /**
     * Revenus regroupés par opérateur (caissier) sur une période, du plus rentable au
     * moins rentable. Une vente sans opérateur tombe dans la ligne « — ».
     */
    public fun revenueByOperator(fromEpochMs: Long, toEpochMs: Long): List<TrendPoint> =
        ledger(fromEpochMs, toEpochMs)
            .groupBy { it.operatorId?.takeIf { id -> id.isNotBlank() } ?: "—" }
            .map { (operator, sales) -> TrendPoint(operator, sales.sumOf { it.amount }) }
            .sortedByDescending { it.value }

    /** Export CSV des ventes d'une période (date, ticket, plan, opérateur, montant). */
    public fun salesCsv(fromEpochMs: Long, toEpochMs: Long, currency: String): String {
        // Usernames come from listTickets, so a sale whose ticket lies outside the current scope
        // falls back to the prefix-stripping rule below.
        val usernameById = listTickets().associate { it.id to it.username }
        // The header, escaping and currency layout are left to CsvExport.saleLines; this method
        // only maps each sale to a line.
        return CsvExport.saleLines(
            ledger(fromEpochMs, toEpochMs).map { s ->
                // Vente sans fiche locale : le compte est déduit de l'identifiant de vente.
                CsvExport.SaleLine(
                    soldAtEpochMs = s.soldAtEpochMs,
                    username = usernameById[s.ticketId] ?: s.ticketId.removePrefix("sale-r-${s.routerId}-"),
                    planName = s.planName,
                    operatorId = s.operatorId.orEmpty(),
                    amount = s.amount,
                )
            },
            currency,
        )
    }

    /** Export CSV de l'inventaire des tickets fourni, montants en [currency]. */
    public fun ticketsCsv(tickets: List<Ticket>, currency: String): String =
        CsvExport.tickets(tickets, currency)

    /** Total `(revenu, nombre de ventes)` d'une période. */
    public fun periodTotals(fromEpochMs: Long, toEpochMs: Long): Pair<Double, Int> {
        // Reads the ledger once and derives both the sum and the count from the same list.
        val sales = ledger(fromEpochMs, toEpochMs)
        // An empty period gives (0.0, 0).
        return sales.sumOf { it.amount } to sales.size
    }

    /** Répartition des tickets par plan (tous statuts), du plus représenté au moins. */
    public fun ticketsPerPlan(): List<TrendPoint> =
        listTickets()
            .groupingBy { it.planName }
            .eachCount()
            .map { (plan, count) -> TrendPoint(plan, count.toDouble()) }
            .sortedByDescending { it.value }

    /** Rapport des ventes sous forme de texte prêt à partager, entre deux instants. */
    public fun salesReportText(
        fromEpochMs: Long, toEpochMs: Long, routerName: String, periodLabel: String,
    ): String {
        // Rows come from salesReport, so they are already sorted by revenue and scoped to the
        // active site.
        val rows = salesReport(fromEpochMs, toEpochMs)
        val currency = prefs.currency
        // Columns are 28 + 6 + 14 = 48 characters wide inside 50-character rules. Plan names are
        // cut to 26 characters and padded to 28; padStart never truncates, so a revenue string
        // longer than 14 characters pushes the line wider.
        return buildString {
            appendLine("=".repeat(50))
            appendLine("   ${prefs.businessName}")
            appendLine("   RAPPORT DE VENTES")
            appendLine("=".repeat(50))
            appendLine("Routeur : ${routerName.ifBlank { "-" }}")
            appendLine("Periode : $periodLabel")
            appendLine("-".repeat(50))
            appendLine("Plan                          Tickets      Revenu")
            appendLine("-".repeat(50))
            for (row in rows) {
                appendLine(
                    row.planName.take(26).padEnd(28) +
                        row.ticketCount.toString().padStart(6) +
                        "${fmtNum(row.revenue)} $currency".padStart(14),
                )
            }
            appendLine("-".repeat(50))
            // The totals are summed from the same rows as the lines above, so they always match
            // the listed lines.
            val totalQty = rows.sumOf { it.ticketCount }
            val totalRevenue = rows.sumOf { it.revenue }
            appendLine(
                "TOTAL".padEnd(28) +
                    totalQty.toString().padStart(6) +
                    "${fmtNum(totalRevenue)} $currency".padStart(14),
            )
            appendLine("=".repeat(50))
            // With no sales, the header and a TOTAL line of 0 tickets are still produced.
            appendLine("Genere par ObteLin Ticket")
        }
    }

    /** Rapport de la période avec son comparatif vs la période précédente de même durée. */
    public fun salesReportText(period: ReportPeriod, routerName: String, periodLabel: String): String {
        // The period text reuses the range-based overload with the same window used in the
        // comparison below.
        val (from, to) = periodRange(period)
        // The comparison computes its own ranges, with a separate clock read.
        val cmp = salesComparison(period)
        val currency = prefs.currency
        // The label only names the previous window; the window itself comes from previousRange.
        val prev = when (period) {
            ReportPeriod.DAY -> "hier"
            ReportPeriod.WEEK -> "7 j precedents"
            ReportPeriod.MONTH -> "30 j precedents"
        }
        return buildString {
            append(salesReportText(from, to, routerName, periodLabel))
            // The heading is 15 + 13 + 23 = 51 characters, one more than the 50-character rules.
            appendLine("\n" + "=".repeat(15) + " COMPARAISON " + "=".repeat(23))
            appendLine("vs $prev")
            // The percentage changes and the average per ticket come from SalesComparison; only
            // their formatting happens here.
            appendLine("Revenu    : ${fmtNum(cmp.current.revenue)} $currency  (${deltaPercentText(cmp.revenueDeltaPct)})")
            appendLine("Tickets   : ${cmp.current.ticketCount}  (${deltaPercentText(cmp.ticketDeltaPct)})")
            appendLine("Panier moy: ${fmtNum(cmp.current.avgPerTicket)} $currency")
            // Runs salesReport again for the same window; with no sales maxByOrNull is null and
            // the top-plan line is left out.
            salesReport(from, to).maxByOrNull { it.revenue }?.let { top ->
                appendLine("Top plan  : ${top.planName} (${top.ticketCount} tickets, ${fmtNum(top.revenue)} $currency)")
            }
            appendLine("=".repeat(50))
        }
    }

    /**
     * Null gives "n/d"; zero and positive values get a leading "+", so 12.5 becomes "+" followed
     * by fmtNum(12.5) and "%". Negative values get no added sign.
     */
    private fun deltaPercentText(deltaPct: Double?): String =
        if (deltaPct == null) "n/d" else "${if (deltaPct >= 0) "+" else ""}${fmtNum(deltaPct)}%"

    /** Met un champ CSV entre guillemets s'il contient une virgule, un guillemet ou un saut de ligne. */
    private fun csvField(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + value.replace("\"", "\"\"") + "\""
        } else {
            value
        }

    /**
     * Export CSV des ventes par plan sur une période.
     * Colonnes : plan, nombre de tickets, revenu total, puis une ligne TOTAL.
     */
    public fun salesCsv(fromEpochMs: Long, toEpochMs: Long): String {
        // Same rows and order as salesReport; revenue is written with Double.toString, so 1500.0
        // appears as "1500.0".
        val rows = salesReport(fromEpochMs, toEpochMs)
        return buildString {
            appendLine("Plan,Tickets,Revenue")
            for (row in rows) {
                appendLine("${csvField(row.planName)},${row.ticketCount},${row.revenue}")
            }
            // The TOTAL line sums the rows written above it, so it matches the lines even when
            // there are no sales (0 and 0.0).
            appendLine("TOTAL,${rows.sumOf { it.ticketCount }},${rows.sumOf { it.revenue }}")
        }
    }

    /** Intervalle [from,to] en epoch-ms pour les presets Jour / 7 j / 30 j. */
    public fun periodRange(period: ReportPeriod): Pair<Long, Long> {
        // The end of every range is the current instant, so DAY covers only the part of today that
        // has elapsed.
        val tz = TimeZone.currentSystemDefault()
        val now = Clock.System.now()
        val toMs = now.toEpochMilliseconds()
        val fromMs = when (period) {
            // DAY starts at local midnight; WEEK and MONTH subtract fixed 7 and 30 days in
            // milliseconds.
            ReportPeriod.DAY -> now.toLocalDateTime(tz).date.atStartOfDayIn(tz).toEpochMilliseconds()
            ReportPeriod.WEEK -> toMs - 7L * 86_400_000L
            ReportPeriod.MONTH -> toMs - 30L * 86_400_000L
        }
        // Returned as (from, to) in epoch ms and used directly as the bounds of the sales queries.
        return fromMs to toMs
    }

    /**
     * Période PRÉCÉDENTE de même durée, pour le comparatif.
     *  - DAY : hier (jour calendaire précédent), aligné sur aujourd'hui ;
     *  - WEEK/MONTH : la fenêtre glissante de même taille juste avant [periodRange].
     */
    public fun previousRange(period: ReportPeriod): Pair<Long, Long> {
        // Each call reads the clock again, so its windows are computed independently of
        // periodRange.
        val tz = TimeZone.currentSystemDefault()
        val now = Clock.System.now()
        return when (period) {
            ReportPeriod.DAY -> {
                val today = now.toLocalDateTime(tz).date
                val fromMs = today.atStartOfDayIn(tz).toEpochMilliseconds()
                // The previous DAY window runs from yesterday's local midnight to today's, a full
                // calendar day, while the current DAY window is only the part of today elapsed so
                // far.
                val yesterday = today.minus(DatePeriod(days = 1)).atStartOfDayIn(tz).toEpochMilliseconds()
                yesterday to fromMs
            }
            ReportPeriod.WEEK, ReportPeriod.MONTH -> {
                // The previous window has the same length and ends where the current one starts.
                // For WEEK, with to = T, from = T − 604,800,000 and the previous window is T −
                // 1,209,600,000 to T − 604,800,000.
                val (from, to) = periodRange(period)
                (from - (to - from)) to from
            }
        }
    }

    /**
     * Reduces a window to its total revenue and ticket count through the same per-plan rows as the
     * reports, so both figures follow the same site scope.
     */
    private fun summarize(from: Long, to: Long): SalesSummary {
        val rows = salesReport(from, to)
        return SalesSummary(rows.sumOf { it.revenue }, rows.sumOf { it.ticketCount })
    }

    /** Période demandée vs précédente de même durée, revenus + tickets + variations. */
    public fun salesComparison(period: ReportPeriod): SalesComparison {
        // The current and previous windows come from separate functions, each reading the clock.
        val (curFrom, curTo) = periodRange(period)
        val (prevFrom, prevTo) = previousRange(period)
        // Only the period, both summaries and the currency are passed; the percentage changes used
        // by the report text are computed inside SalesComparison.
        return SalesComparison(
            period = period,
            current = summarize(curFrom, curTo),
            previous = summarize(prevFrom, prevTo),
            currency = prefs.currency,
        )
    }

    internal fun persist(ticket: Ticket) {
        // The insert's behaviour on an existing id is defined by the insertTicket query, which
        // restoreTickets relies on for every snapshot entry.
        db.obteLinDatabaseQueries.insertTicket(
            id = ticket.id,
            planId = ticket.planId,
            planName = ticket.planName,
            username = ticket.username,
            password = ticket.password,
            credentialType = ticket.credentialType.name,
            status = ticket.status.name,
            createdAtEpochMs = ticket.createdAtEpochMs,
            expiresAtEpochMs = ticket.expiresAtEpochMs,
            price = ticket.price,
            routerId = ticket.routerId,
            operatorId = ticket.operatorId,
            comment = ticket.comment,
            sellingPrice = ticket.sellingPrice,
            hotspotDns = ticket.hotspotDns,
        )
    }

    /** Vrai si la requête est vide ou contenue (sans casse) dans l'identifiant, le plan ou le commentaire. */
    private fun Ticket.matches(query: String): Boolean =
        query.isBlank() ||
            username.contains(query, ignoreCase = true) ||
            planName.contains(query, ignoreCase = true) ||
            comment.contains(query, ignoreCase = true)

    /** Encode une date epoch-ms au format MikroTik/MikhMon (mm.dd.yy). */
    internal fun mikhmonDate(epochMs: Long): String {
        // The date is shown in the system time zone, so the same instant can show a different day
        // on another device.
        val local = Instant.fromEpochMilliseconds(epochMs)
            .toLocalDateTime(TimeZone.currentSystemDefault())
        // Each part is zero-padded to two digits and the year keeps only its last two: month 3,
        // day 5 and a year ending in 07 give "03.05.07".
        return "${local.monthNumber.toString().padStart(2, '0')}." +
            "${local.dayOfMonth.toString().padStart(2, '0')}." +
            (local.year % 100).toString().padStart(2, '0')
    }

    /** PIN alphanumérique sans caractères ambigus (pas de 0/O, 1/I). */
    private fun randomPin(length: Int): String {
        // A 32-symbol alphabet, so each character draws an index from 0 to 31.
        val alphabet = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
        // buildString(length) only presizes the builder; a length of 0 gives an empty string.
        return buildString(length) {
            repeat(length) { append(alphabet[secureRandomIndex(alphabet.length)]) }
        }
    }

    /** Jeu de caractères sans ambiguïté selon [mode]. */
    internal fun randomCode(length: Int, mode: TicketCharMode): String {
        // The sets have 8 (NUMBERS), 23 (LOWER), 23 (UPPER) and 31 (MIXED) symbols, so a
        // 6-character NUMBERS code has 8^6 = 262,144 possible values.
        val alphabet = when (mode) {
            TicketCharMode.NUMBERS -> "23456789"
            TicketCharMode.LOWER -> "abcdefghijkmnprstuvwxyz"
            TicketCharMode.UPPER -> "ABCDEFGHJKLMNPRSTUVWXYZ"
            TicketCharMode.MIXED -> "23456789abcdefghijkmnprstuvwxyz"
        }
        // Every character is drawn independently through secureRandomIndex with the size of the
        // chosen set.
        return buildString(length) { repeat(length) { append(alphabet[secureRandomIndex(alphabet.length)]) } }
    }

    /**
     * Returns 32 lowercase hex characters; each is one of 16 symbols, giving 16^32 = 2^128
     * possible ids.
     */
    internal fun newId(): String {
        val alphabet = "abcdef0123456789"
        return buildString(32) { repeat(32) { append(alphabet[secureRandomIndex(alphabet.length)]) } }
    }

    /**
     * Maps a database row back to the domain model field by field; TicketStatus.valueOf throws
     * IllegalArgumentException for a status string that is not an enum name.
     */
    private fun TicketEntity.toDomain(): Ticket = Ticket(
        id = id,
        planId = planId,
        planName = planName,
        username = username,
        password = password,
        credentialType = TicketCredentialType.parse(credentialType),
        status = TicketStatus.valueOf(status),
        createdAtEpochMs = createdAtEpochMs,
        expiresAtEpochMs = expiresAtEpochMs,
        price = price,
        routerId = routerId,
        operatorId = operatorId,
        comment = comment,
        sellingPrice = sellingPrice,
        hotspotDns = hotspotDns,
    )

}
