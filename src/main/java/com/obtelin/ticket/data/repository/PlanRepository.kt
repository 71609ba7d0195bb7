/*
 * Manages internet plans as the router's hotspot user profiles, paired with prices kept in the
 * local database, and drives the router-side voucher expiry engine. Reads go through
 * MikrotikClient tables (clock, scheduler, user profiles, hotspot users) and are merged with
 * ObteLinDatabase rows filtered by the active router id from AppPreferences. Every local write
 * ends with CloudSyncBus.notifyChanged. Engine setup runs in a fixed order: the clock first, then
 * the jpc-guard scheduler, then the on-login script of each profile. expiryDiagnostics feeds both
 * the lighter install and the voucher health scan, and that scan's report drives
 * repairVoucherHealth. listPlansLive caches its merged result in lastLivePlans for resolvePlan.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncBus
import com.obtelin.ticket.data.expiry.ProfileEngine
import com.obtelin.ticket.data.expiry.VoucherClassifier
import com.obtelin.ticket.data.expiry.VoucherHealthReport
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.report.ConsumptionCalculator
import com.obtelin.ticket.data.report.ConsumptionReport
import com.obtelin.ticket.data.report.ConsumptionWindow
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.MikrotikScripts
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.db.PlanEntity
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanExpiryMode
import com.obtelin.ticket.domain.model.PlanTimeType
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Forfaits = profils hotspot du routeur, prix mémorisés dans la base locale.
 *
 * L'expiration des vouchers est confiée au routeur : moteur `on-login` sur les profils
 * + planificateur gardien `jpc-guard`.
 */
class PlanRepository(
    internal val db: ObteLinDatabase,
    internal val client: MikrotikClient,
    internal val prefs: AppPreferences,
    internal val syncBus: CloudSyncBus,
    internal val cloudSession: CloudSession,
) {
    /** Serveurs NTP par défaut appliqués au routeur lors de la mise en place du moteur d'expiration. */
    private val defaultNtpServers = "pool.ntp.org,time.google.com,time.cloudflare.com"

    /** Dernier résultat de 'listPlansLive' : repli de 'resolvePlan' pour les forfaits absents de la base. */
    @Volatile private var lastLivePlans: List<InternetPlan> = emptyList()

    /** Fuseau du téléphone. */
    fun deviceTimezone(): String = TimeZone.currentSystemDefault().id

    /** Date/heure/fuseau du routeur. */
    suspend fun getRouterClock(): Result<RouterClock> = withContext(Dispatchers.Default) {
        // Only the first clock row is used, and a missing row or key yields empty strings.
        // time-zone-name is preferred over time-zone. A failed read stays a Result failure, while
        // an empty reply gives a RouterClock with blank fields.
        client.listTable("/system/clock").map { rows ->
            val c = rows.firstOrNull().orEmpty()
            RouterClock(
                date = c["date"].orEmpty(),
                time = c["time"].orEmpty(),
                timezone = c["time-zone-name"] ?: c["time-zone"].orEmpty(),
            )
        }
    }

    /**
     * Écrit le fuseau et les serveurs NTP sur le routeur, puis installe ou réécrit le moteur
     * d'expiration (gardien + tous les profils ELAPSED).
     */
    suspend fun setupExpiryEngine(timezone: String): ExpirySetupReport =
        withContext(Dispatchers.Default) {
            // A failed clock write does not stop the install: its success flag and message are
            // passed on and end up in the report's schedulerError text.
            val clock = client.setClock(timezone, defaultNtpServers)
            installEngine(
                onlyMissing = false,
                clockOk = clock.isSuccess,
                timezone = timezone,
                clockError = clock.exceptionOrNull()?.message,
            )
        }

    /**
     * Variante légère : si le gardien est à jour pour la rétention, ne réécrit que les profils
     * ELAPSED sans moteur ; ne touche à l'horloge que si elle est absente ou semble fausse.
     */
    suspend fun ensureExpiryEngine(timezone: String): ExpirySetupReport =
        withContext(Dispatchers.Default) {
            // The diagnostics are read once and handed to installEngine, so scheduler and profile
            // state are not queried a second time.
            val diag = expiryDiagnostics()
            // The clock is only rewritten when it could not be read or clockLooksWrong flags it;
            // otherwise it counts as OK without any write.
            val clockOk = if (diag.clock == null || diag.clockLooksWrong) {
                client.setClock(timezone, defaultNtpServers).isSuccess
            } else {
                true
            }
            installEngine(
                onlyMissing = true,
                clockOk = clockOk,
                timezone = timezone,
                diag = diag,
            )
        }

    /** Cibles du moteur : profils ELAPSED des forfaits (en direct, sinon base locale) + profils avec bloc marqueur hors forfaits. */
    private suspend fun engineTargets(): List<EngineTarget> {
        // Live plans are preferred, and local plans stand in when the router profile list fails.
        // Only ELAPSED plans tied to a router profile, whose validity MikrotikScripts turns into
        // more than zero seconds, become targets.
        val base = (listPlansLive().getOrNull() ?: listPlans())
            .filter { it.timeType == PlanTimeType.ELAPSED && !it.routerProfileName.isNullOrBlank() }
            .mapNotNull { p ->
                val valid = p.effectiveValidity()
                if (MikrotikScripts.validitySeconds(valid) <= 0L) return@mapNotNull null
                // Prices travel as the string form of their Double, so 500.0 becomes "500.0".
                // notice is true only for the NOTICE expiry mode.
                EngineTarget(p.routerProfileName!!, valid, p.price.toString(), p.sellingPrice.toString(), p.lockUser, p.expiryMode == PlanExpiryMode.NOTICE)
            }
        // Profiles already covered by a plan are excluded from the discovered list below, so a
        // profile never appears twice among the targets.
        val covered = base.map { it.profile }.toSet()
        // Router profiles not matched by any plan are still kept up to date when their on-login
        // carries a marker block with a validity. A failed read adds none.
        val discovered = client.listTableFields("/ip/hotspot/user/profile", fields = listOf("name", "on-login"))
            .getOrNull().orEmpty()
            .map { ProfileEngine.fromProfileRow(it) }
            .filter { it.hasMarker && it.name !in covered && it.validity != null }
            .map { EngineTarget(it.name, it.validity!!, it.price, it.sellingPrice, it.lockUser, it.notice) }
        return base + discovered
    }

    /**
     * Shared body of setupExpiryEngine and ensureExpiryEngine: it collects targets, installs the
     * guard, writes the profile engines, clears exp-* schedulers and builds the report. A passed
     * diag is reused; otherwise diagnostics are read here.
     */
    internal suspend fun installEngine(
        onlyMissing: Boolean,
        clockOk: Boolean,
        timezone: String,
        clockError: String? = null,
        diag: ExpiryDiagnostics? = null,
    ): ExpirySetupReport {
        val targets = engineTargets()
        val diagnostics = diag ?: expiryDiagnostics()
        // The same retention days go to the guard and to every profile script, so both agree
        // within one install.
        val retentionDays = prefs.expiryRetentionDays
        // Gardien déjà à jour : seuls les profils encore sans moteur sont réécrits.
        val pending = if (onlyMissing && diagnostics.guardUpToDate(retentionDays)) {
            // Skips every profile in currentProfiles, meaning any profile with a marker block. A
            // profile whose engine is marked but not up to date is therefore not rewritten on this
            // path.
            targets.filterNot { it.profile in diagnostics.currentProfiles }
        } else {
            // With onlyMissing false, or a guard that does not match the retention, every target
            // is rewritten.
            targets
        }
        val failedProfiles = mutableListOf<String>()
        // Le gardien est installé avant les profils.
        val schedulerError = ensureGuardScheduler(retentionDays)
            .exceptionOrNull()
            ?.let { "Gardien : " + (it.message ?: "installation refusée par le routeur") }
        // Each profile write is independent: a failure is recorded by profile name and the loop
        // goes on.
        pending.forEach { target ->
            client.enableRouterExpiry(
                target.profile, target.validity, target.price, target.sellingPrice,
                target.lockUser, target.notice, retentionDays,
            ).onFailure { failedProfiles.add(target.profile) }
        }
        // Nettoie les planificateurs « exp-* » de l'ancien mode : le moteur n'en utilise plus.
        runCatching {
            // The whole cleanup runs inside runCatching, so a failed read or removal never changes
            // the returned report.
            val rows = client.listTableFields("/system/scheduler", fields = listOf("name", "comment"))
                .getOrNull().orEmpty()
            val ids = rows
                .filter {
                    val name = it["name"].orEmpty()
                    name.startsWith("exp-")
                }
                .filter { row ->
                    val comment = row["comment"].orEmpty()
                    // Both filters must match: a row named exp-* without this comment prefix is
                    // left in place.
                    comment.startsWith("ObteLin expiry")
                }
                .mapNotNull { it[".id"] }
            if (ids.isNotEmpty()) client.removeRows("/system/scheduler", ids)
        }
        // enabledCount is every target minus failures, including targets skipped as already
        // equipped; 5 targets with 1 failure give 4 of 5. Clock and guard errors are joined with a
        // middle dot, and the field is null when both are absent.
        return ExpirySetupReport(
            clockOk = clockOk,
            timezone = timezone,
            profilesOk = targets.size - failedProfiles.size,
            profilesTotal = targets.size,
            failedProfiles = failedProfiles,
            error = listOfNotNull(clockError, schedulerError).joinToString(" · ").ifBlank { null },
        )
    }

    /**
     * Crée — ou corrige de façon vérifiée — le planificateur gardien `jpc-guard` :
     * script et intervalle à jour, activé, avec marqueur commentaire à la bonne rétention.
     */
    private suspend fun ensureGuardScheduler(retention: Int): Result<Unit> = runCatching {
        // Reads the jpc-guard row by name. A failed read throws, and the outer runCatching turns
        // that into the returned failure.
        suspend fun read(): Map<String, String>? =
            client.listTableFields(
                "/system/scheduler",
                mapOf("name" to "jpc-guard"),
                listOf("name", "comment", "disabled"),
            ).getOrThrow().firstOrNull()

        // Refus immédiat si /system/device-mode interdit le planificateur.
        val blocked = schedulerBlockedByDeviceMode()
        if (blocked) {
            throw IllegalStateException(
                "le mode appareil du routeur interdit le planificateur (scheduler)",
            )
        }
        // Both script and comment marker depend on retention, so a new retention value makes the
        // stored comment differ and triggers the rewrite below.
        val script = MikrotikScripts.guard(retention)
        val marker = MikrotikScripts.guardComment(retention)
        val existing = read()
        // A new guard starts at router startup and runs every minute.
        if (existing == null) {
            client.addRow(
                "/system/scheduler",
                mapOf(
                    "name" to "jpc-guard",
                    "start-time" to "startup",
                    "interval" to "1m",
                    "on-event" to script,
                    "comment" to marker,
                ),
            ).getOrThrow()
        } else if (existing["comment"] != marker || existing["disabled"] == "true") {
            // Tout en un seul `set`.
            val id = existing[".id"] ?: error("identifiant du planificateur introuvable")
            // An existing row is rewritten only when its comment differs from the marker or it is
            // disabled. A matching, enabled row is left untouched, and its script is not compared.
            client.setRow(
                "/system/scheduler",
                id,
                mapOf(
                    "interval" to "1m",
                    "on-event" to script,
                    "comment" to marker,
                    "disabled" to "no",
                ),
            ).getOrThrow()
        }
        // Relecture : l'écriture n'est tenue pour faite que si le routeur la restitue, activée.
        val verified = read()
            ?: error("le routeur n'a pas enregistré le planificateur")
        if (verified["disabled"] == "true") {
            error("le planificateur est resté désactivé")
        }
    }

    /**
     * Lecture seule de l'état du moteur d'expiration : horloge, gardien et profils équipés.
     * Une lecture en échec compte comme absente.
     */
    suspend fun expiryDiagnostics(): ExpiryDiagnostics = withContext(Dispatchers.Default) {
        // Each failed read degrades to null or empty, meaning no clock, no guard or no profiles,
        // instead of failing the call.
        val clock = getRouterClock().getOrNull()
        val scheduler = client.listTableFields(
            "/system/scheduler",
            mapOf("name" to "jpc-guard"),
            listOf("name", "comment", "disabled"),
        ).getOrNull()?.firstOrNull()
        val engineProfiles = client.listTableFields("/ip/hotspot/user/profile", fields = listOf("name", "on-login"))
            .getOrNull().orEmpty()
            .map { ProfileEngine.fromProfileRow(it) }
        // Up-to-date profiles are reported as empty when the guard is missing, so a profile engine
        // only counts as current with a guard in place.
        val upToDate = engineProfiles.filter { it.upToDate }.map { it.name }.toSet()
        // Drift is router time minus phone time. It is null when the router clock cannot be
        // parsed.
        ExpiryDiagnostics(
            clock = clock,
            currentProfiles = engineProfiles.filter { it.hasMarker }.map { it.name }.toSet(),
            activeProfiles = if (scheduler == null) emptySet() else upToDate,
            guardInstalled = scheduler != null,
            guardEnabled = scheduler != null && scheduler["disabled"] != "true",
            guardComment = scheduler?.get("comment").orEmpty(),
            clockDriftMinutes = clock?.let { clockDriftMinutes(it) },
        )
    }

    /**
     * Diagnostic santé des vouchers : classement des utilisateurs hotspot d'après leurs profils
     * et l'horloge du routeur. Ne fait que lire le routeur ; la synthèse est mémorisée pour le routeur actif.
     */
    suspend fun scanVoucherHealth(): Result<VoucherHealthReport> = withContext(Dispatchers.Default) {
        // Unlike expiryDiagnostics, the profile and user reads here use getOrThrow, so either
        // failure fails the whole scan.
        runCatching {
            val diag = expiryDiagnostics()
            val profiles = client.listTableFields("/ip/hotspot/user/profile", fields = listOf("name", "on-login"))
                .getOrThrow().map { ProfileEngine.fromProfileRow(it) }.associateBy { it.name }
            val rows = client.listTableFields(
                "/ip/hotspot/user",
                fields = listOf("name", "profile", "comment", "disabled", "uptime", "bytes-in", "bytes-out", "limit-uptime"),
            ).getOrThrow()
            // A clock that looksUnset or cannot be parsed becomes null, and classification then
            // runs without a router time.
            val clock = diag.clock?.takeIf { !it.looksUnset }?.let { parseRouterLocalDateTime(it) }
            val vouchers = rows.mapNotNull { VoucherClassifier.classify(it, profiles, clock) }
            val retentionDays = prefs.expiryRetentionDays
            // The summary is stored only when an active router id exists, keyed by that id.
            VoucherHealthReport(
                checks = vouchers,
                profiles = profiles,
                guardInstalled = diag.guardInstalled,
                guardEnabled = diag.guardEnabled,
                guardUpToDate = diag.guardUpToDate(retentionDays),
                clockOk = clock != null && clock.year >= MikrotikScripts.MIN_VALID_YEAR,
                schedulerBlocked = schedulerBlockedByDeviceMode(),
                scannedAtEpochMs = Clock.System.now().toEpochMilliseconds(),
            ).also { report ->
                prefs.activeRouterId?.let { prefs.setExpiryGuardSummary(it, report.summary()) }
            }
        }
    }

    /** Vrai si /system/device-mode indique `scheduler=false`. */
    private suspend fun schedulerBlockedByDeviceMode(): Boolean =
        client.listTable("/system/device-mode").getOrNull().orEmpty()
            .firstOrNull()?.get("scheduler") == "false"

    /**
     * Répare un diagnostic : expire ce qui doit l'être, fixe les dates manquantes selon la
     * politique choisie, normalise les anciens formats et installe les moteurs manquants.
     */
    suspend fun repairVoucherHealth(
        report: VoucherHealthReport,
        usedPolicy: UsedWithoutExpiryPolicy = UsedWithoutExpiryPolicy.NOW_PLUS_VALIDITY,
        onProgress: (Float) -> Unit = {},
    ): RepairOutcome = withContext(Dispatchers.Default) {
        // The four repair passes live in repairVoucherHealthBody.
        repairVoucherHealthBody(onProgress, report, usedPolicy)
    }

    /**
     * Rapport de consommation calculé depuis les utilisateurs hotspot, les profils et les prix
     * locaux, à l'heure du routeur (sinon celle du téléphone).
     */
    suspend fun consumptionReport(window: ConsumptionWindow): Result<ConsumptionReport> =
        withContext(Dispatchers.Default) {
            // Any failed profile or user read fails the report.
            runCatching {
                val profiles = client.listTableFields("/ip/hotspot/user/profile", fields = listOf("name", "on-login"))
                    .getOrThrow().map { ProfileEngine.fromProfileRow(it) }.associateBy { it.name }
                val rows = client.listTableFields(
                    "/ip/hotspot/user",
                    fields = listOf("name", "profile", "comment", "uptime", "bytes-in", "bytes-out", "disabled"),
                ).getOrThrow()
                // Prices come only from local plans, keyed by router profile name. Plans without a
                // profile name are dropped, and with duplicate names toMap keeps the last one.
                val prices = listPlans().mapNotNull { p -> p.routerProfileName?.let { it to p.price } }.toMap()
                // The router clock is used when it is set and parseable; otherwise the phone's
                // current local time stands in.
                val clock = getRouterClock().getOrNull()?.takeIf { !it.looksUnset }?.let { parseRouterLocalDateTime(it) }
                    ?: Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
                ConsumptionCalculator.compute(rows, profiles, prices, clock, window)
            }
        }

    /** Déconnecte les utilisateurs donnés (sessions actives et cookies du hotspot), sans remonter d'erreur. */
    suspend fun disconnectUsers(names: Set<String>) {
        // An empty set returns at once, with no router request.
        if (names.isEmpty()) return
        // Each table gets its own runCatching, so a failure on active sessions still lets the
        // cookies be removed.
        listOf("/ip/hotspot/active", "/ip/hotspot/cookie").forEach { tablePath ->
            runCatching {
                val rows = client.listTableFields(tablePath, fields = listOf("user"))
                    .getOrNull().orEmpty()
                val ids = rows.filter { it["user"] in names }.mapNotNull { it[".id"] }
                if (ids.isNotEmpty()) client.removeRows(tablePath, ids)
            }
        }
    }

    /**
     * Both sides convert through UTC, so the addition is plain wall-clock seconds with no
     * daylight-saving jump. 23:30 plus 3600 seconds gives 00:30 the next day.
     */
    internal fun plusSeconds(t: LocalDateTime, seconds: Long): LocalDateTime {
        val instant = t.toInstant(TimeZone.UTC)
        return (instant + seconds.toDuration(DurationUnit.SECONDS)).toLocalDateTime(TimeZone.UTC)
    }

    /**
     * Lowercase English month abbreviations, matched against the first part of slash-style dates.
     */
    private val monthAbbrev = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    /**
     * Accepts two date shapes: dashes as year-month-day, such as 2025-03-07, and slashes as
     * month/day/year, such as mar/07/2025. The time must be hh:mm with optional seconds, and
     * anything else gives null.
     */
    internal fun parseRouterLocalDateTime(clock: RouterClock): LocalDateTime? {
        val date = clock.date.trim().lowercase()
        val time = clock.time.trim()
        if (date.isBlank() || time.isBlank()) return null
        val ymd: Triple<Int?, Int?, Int?> = when {
            date.contains("-") -> date.split("-").let {
                if (it.size < 3) return null
                Triple(it[0].toIntOrNull(), it[1].toIntOrNull(), it[2].toIntOrNull())
            }
            date.contains("/") -> date.split("/").let {
                if (it.size < 3) return null
                // indexOf gives -1 for an unknown month, which becomes 0 here and is then
                // rejected.
                val month = monthAbbrev.indexOf(it[0].take(3)) + 1
                // Reordered to year, month, day, so mar/07/2025 becomes (2025, 3, 7).
                Triple(it[2].toIntOrNull(), if (month in 1..12) month else null, it[1].toIntOrNull())
            }
            else -> return null
        }
        val (year, month, day) = ymd
        val tp = time.split(":")
        val h = tp.getOrNull(0)?.toIntOrNull()
        val mi = tp.getOrNull(1)?.toIntOrNull()
        // Missing or unreadable seconds default to 0, while hours and minutes are required.
        val s = tp.getOrNull(2)?.toIntOrNull() ?: 0
        if (year == null || month == null || day == null || h == null || mi == null) return null
        // Out-of-range values such as day 31 in April make the constructor throw, and that becomes
        // null.
        return runCatching { LocalDateTime(year, month, day, h, mi, s) }.getOrNull()
    }

    private fun clockDriftMinutes(clock: RouterClock): Long? {
        val routerTime = parseRouterLocalDateTime(clock) ?: return null
        // The router wall time is read as if it were in the phone's zone, so a zone difference
        // shows up as drift. A positive value means the router is ahead.
        val instant = routerTime.toInstant(TimeZone.currentSystemDefault())
        return (instant - Clock.System.now()).inWholeMinutes
    }

    /**
     * With no active router, plans of every router are listed; otherwise only that router's plans.
     */
    fun listPlans(): List<InternetPlan> {
        val activeRouterId = prefs.activeRouterId
        val entities = if (activeRouterId == null) {
            db.obteLinDatabaseQueries.selectAllPlans().executeAsList()
        } else {
            db.obteLinDatabaseQueries.selectPlansByRouter(activeRouterId).executeAsList()
        }
        return entities.map { it.toDomain() }
    }

    /** Résout un forfait par ID ; à défaut, dans le dernier relevé des profils du routeur. */
    fun resolvePlan(id: String): InternetPlan? =
        getPlan(id) ?: lastLivePlans.find { it.id == id }

    /**
     * Profils en direct du routeur (prix repris de la base locale) + forfaits locaux sans profil routeur.
     * Supprime de la base les forfaits du routeur actif dont le profil a disparu.
     */
    suspend fun listPlansLive(): Result<List<InternetPlan>> = withContext(Dispatchers.Default) {
        val profilesResult = client.listUserProfiles()
        // A failed profile read returns the same failure before any local change is made.
        if (profilesResult.isFailure) return@withContext Result.failure(profilesResult.exceptionOrNull()!!)

        val profiles = profilesResult.getOrThrow()
        val stored = listPlans()

        // A stored plan matches a profile by profile name first, then by plan name. For a repeated
        // key, associateBy keeps the last plan.
        val storedByProfile = stored.associateBy { it.routerProfileName }
        val storedByName = stored.associateBy { it.name }
        // Router-only plans take the currency of the first stored plan, else the default.
        val currency = stored.firstOrNull()?.currency ?: "CDF"
        val coveredIds = mutableSetOf<String>()
        // The default profile and blank names never become plans.
        val merged = profiles.filter { it.name.isNotBlank() && it.name != "default" }.map { profile ->
            val existing = storedByProfile[profile.name] ?: storedByName[profile.name]
            // The on-login text is parsed for the marker block's price, selling price and
            // validity.
            val engine = ProfileEngine.fromProfileRow(mapOf("name" to profile.name, "on-login" to profile.onLogin))
            // Price from the router marker block, used when no positive local price exists.
            val routerPrice = engine.price.toDoubleOrNull()?.takeIf { it > 0 }
                ?: engine.sellingPrice.toDoubleOrNull()?.takeIf { it > 0 }
                ?: 0.0
            // A matched local plan keeps its id and fields, and its price is replaced only when it
            // is not positive. A local 0.0 with a marker price of 500 gives 500.
            if (existing != null) {
                coveredIds.add(existing.id)
                val price = if (existing.price > 0.0) existing.price else routerPrice
                existing.copy(price = price, routerProfileName = profile.name)
            } else {
                // Profiles with no local plan get the id router:<name>, the PAUSED time type and a
                // duration parsed from session-timeout. They are not saved to the database.
                InternetPlan(
                    id = "router:${profile.name}",
                    name = profile.name,
                    durationMinutes = parseDurationMinutes(profile.sessionTimeout),
                    dataLimitBytes = profile.dataLimitBytes,
                    rateLimit = profile.rateLimit.takeIf { it.isNotBlank() },
                    price = routerPrice,
                    currency = currency,
                    timeType = PlanTimeType.PAUSED,
                    routerProfileName = profile.name,
                    sharedUsers = profile.sharedUsers.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                )
            }
        }
        val routerNames = profiles.map { it.name }.toSet()
        val activeRouterId = prefs.activeRouterId
        // Deletion is skipped when the router returns no profiles or no router is active, so an
        // empty reply cannot remove local plans.
        val stalePlans = if (profiles.isEmpty() || activeRouterId.isNullOrBlank()) {
            emptyList()
        } else {
            // A plan is stale only when it is unmatched, belongs to the active router, and its
            // non-blank profile name is missing on the router.
            stored.filter { plan ->
                plan.id !in coveredIds && plan.routerId == activeRouterId && !plan.routerProfileName.isNullOrBlank() && plan.routerProfileName !in routerNames
            }
        }
        stalePlans.forEach { db.obteLinDatabaseQueries.deletePlan(it.id) }
        if (stalePlans.isNotEmpty()) syncBus.notifyChanged()
        val staleIds = stalePlans.map { it.id }.toSet()

        // Overlay validity/ELAPSED/modes from marker blocks for profiles not in the local database.
        val engineProfiles = client.listTableFields("/ip/hotspot/user/profile", fields = listOf("name", "on-login"))
            .getOrNull().orEmpty().map { ProfileEngine.fromProfileRow(it) }.associateBy { it.name }
        // Only router: plans take marker values; matched local plans keep their stored settings. A
        // marker price that is not a number keeps the previous price.
        val overlaid = merged.map { plan ->
            val info = engineProfiles[plan.routerProfileName]
            if (plan.id.startsWith("router:") && info != null && info.hasMarker && info.validity != null) {
                plan.copy(
                    timeType = PlanTimeType.ELAPSED,
                    validity = info.validity,
                    lockUser = info.lockUser,
                    sellingPrice = info.sellingPrice.toDoubleOrNull() ?: plan.sellingPrice,
                    price = info.price.toDoubleOrNull() ?: plan.price,
                    expiryMode = if (info.notice) PlanExpiryMode.NOTICE else PlanExpiryMode.REMOVE,
                )
            } else {
                plan
            }
        }

        // The cache holds only router-backed plans, not the local extras added below.
        lastLivePlans = overlaid
        // Extras are local plans without a profile name that were neither matched nor deleted.
        val extras = stored.filter { it.id !in coveredIds && it.id !in staleIds && it.routerProfileName.isNullOrBlank() }
        Result.success(overlaid + extras)
    }

    fun getPlan(id: String): InternetPlan? {
        return db.obteLinDatabaseQueries.selectPlanById(id).executeAsOneOrNull()?.toDomain()
    }

    fun listAllPlansForBackup(): List<InternetPlan> {
        return db.obteLinDatabaseQueries.selectAllPlans().executeAsList().map { it.toDomain() }
    }

    /** Enregistre le forfait dans la base locale ; si [syncToRouter], pousse aussi son profil vers le routeur. */
    suspend fun savePlan(plan: InternetPlan, syncToRouter: Boolean = true): Result<InternetPlan> =
        withContext(Dispatchers.Default) {
            // The router push (when syncToRouter) and the local insert live in savePlanBlock.
            savePlanBlock(plan, syncToRouter)
        }

    fun deletePlan(id: String) {
        db.obteLinDatabaseQueries.deletePlan(id)
        syncBus.notifyChanged()
    }

    /**
     * Forfait pour l'éditeur : l'enregistrement local s'il existe, sinon un forfait construit
     * depuis le profil du routeur (id `router:<profil>`).
     */
    suspend fun getPlanForEdit(id: String): InternetPlan? {
        // Ids without the router: prefix are plain local ids.
        if (!id.startsWith("router:")) return getPlan(id)
        val profileName = id.removePrefix("router:")
        // A local plan linked to the profile, by profile name or plan name, takes priority over a
        // plan built from the router.
        listPlans().firstOrNull { it.routerProfileName == profileName || it.name == profileName }?.let { return it }
        val profiles = client.listUserProfiles().getOrNull() ?: return null
        val profile = profiles.firstOrNull { it.name == profileName } ?: return null
        // Built with a price of 0.0, since no local price exists for this profile.
        return InternetPlan(
            id = id,
            name = profile.name,
            durationMinutes = parseDurationMinutes(profile.sessionTimeout),
            dataLimitBytes = profile.dataLimitBytes,
            rateLimit = profile.rateLimit.takeIf { it.isNotBlank() },
            price = 0.0,
            currency = listPlans().firstOrNull()?.currency ?: "CDF",
            timeType = PlanTimeType.PAUSED,
            routerProfileName = profile.name,
            sharedUsers = profile.sharedUsers.toIntOrNull()?.coerceAtLeast(1) ?: 1,
        )
    }

    /** Supprime un forfait localement et son profil sur le routeur. */
    suspend fun deletePlanFully(plan: InternetPlan): Result<Unit> = withContext(Dispatchers.Default) {
        runCatching {
            val profile = plan.routerProfileName
            if (!profile.isNullOrBlank()) {
                // Looks the profile up by name and removes every matching row. Finding none is not
                // an error.
                val ids = client.listTableFields("/ip/hotspot/user/profile", mapOf("name" to profile), listOf("name"))
                    .getOrThrow().mapNotNull { it[".id"] }
                if (ids.isNotEmpty()) client.removeRows("/ip/hotspot/user/profile", ids).getOrThrow()
            }
            // The local plan is deleted only after the router removal succeeded; a failure throws
            // before this line.
            deletePlan(plan.id)
        }
    }

    /** Supprime le forfait et les vouchers de son profil sur le routeur. */
    suspend fun deletePlanWithVouchers(plan: InternetPlan): Result<Unit> = withContext(Dispatchers.Default) {
        runCatching {
            val profile = plan.routerProfileName
            if (!profile.isNullOrBlank()) {
                // Vouchers go first. If their removal fails, both the plan and the profile stay.
                val ids = client.listTableFields("/ip/hotspot/user", mapOf("profile" to profile), listOf("name", "profile"))
                    .getOrThrow().mapNotNull { it[".id"] }
                if (ids.isNotEmpty()) client.removeRows("/ip/hotspot/user", ids).getOrThrow()
            }
            // The profile and the local plan are then removed through deletePlanFully, and its
            // failure is rethrown.
            deletePlanFully(plan).getOrThrow()
        }
    }

    /**
     * lockUser is stored as a Long: 0 maps to false and any other value to true.
     */
    private fun PlanEntity.toDomain(): InternetPlan = InternetPlan(
        id = id,
        name = name,
        durationMinutes = durationMinutes,
        dataLimitBytes = dataLimitBytes,
        rateLimit = rateLimit,
        price = price,
        currency = currency,
        timeType = PlanTimeType.valueOf(timeType),
        routerProfileName = routerProfileName,
        sharedUsers = sharedUsers.toInt(),
        sellingPrice = sellingPrice,
        lockUser = lockUser != 0L,
        addressPool = addressPool,
        parentQueue = parentQueue,
        validity = validity,
        gracePeriod = gracePeriod,
        // Valeur inconnue en base : retour au mode par défaut.
        expiryMode = runCatching { PlanExpiryMode.valueOf(expiryMode) }.getOrDefault(PlanExpiryMode.REMOVE),
        routerId = routerId,
    )

    fun backfillRouter(routerId: String) {
        // A blank id returns early, so no plans are linked to an empty router id.
        if (routerId.isBlank()) return
        db.obteLinDatabaseQueries.backfillPlanRouter(routerId)
        syncBus.notifyChanged()
    }

    /**
     * One profile to equip, carrying every argument enableRouterExpiry needs. Prices stay as
     * strings.
     */
    private data class EngineTarget(
        val profile: String,
        val validity: String,
        val price: String,
        val sellingPrice: String,
        val lockUser: Boolean,
        val notice: Boolean,
    )

    /**
     * Counts returned by repairVoucherHealth; failures include the explosive vouchers that were
     * deliberately skipped.
     */
    data class RepairOutcome(
        val expired: Int = 0,
        val dated: Int = 0,
        val normalized: Int = 0,
        val enginesInstalled: Int = 0,
        val failures: Int = 0,
    ) {
        /**
         * total sums only the voucher changes; enginesInstalled and failures are left out.
         */
        val total get() = expired + dated + normalized
    }
}
