/*
 * Keeps voucher health and sales up to date for the active router and collects guard logs from the
 * other routers. The entry points are syncSales, runCycle and fleetCycle. runCycle and syncSales
 * share one mutex and skip their work, instead of waiting, when the other holds it. runCycle
 * scans, repairs if needed, rescans, publishes the report, records sales, ingests the guard log
 * into the journal and then notifies the assistant. Each step after publishing is isolated, so a
 * failure in one does not stop the next.
 */
package com.obtelin.ticket.data.expiry

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.ExpirySetupReport
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.UsedWithoutExpiryPolicy
import com.obtelin.ticket.data.repository.readGuardLog
import com.obtelin.ticket.data.repository.readGuardLogFor
import com.obtelin.ticket.data.repository.recordRouterSales
import com.obtelin.ticket.data.repository.repairZeroSales
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Clock

/**
 * El motor del Monitor de tickets: escanea la salud de los tickets del router
 * activo, repara lo que haga falta, registra las ventas, pasa el log del
 * guardián al diario y avisa al asistente.
 */
class ExpiryGuardService(
    private val planRepo: PlanRepository,
    private val routerRepo: RouterRepository,
    private val prefs: AppPreferences,
    private val assistant: ActivityAssistant,
    private val journal: ExpiryJournal,
) {
    /**
     * Taken with tryLock by syncSales and runCycle only, so they never run together; fleetCycle
     * does not use it.
     */
    private val mutex = Mutex()

    /**
     * Holds the newest report, written by runCycle and publish. runCycle returns it unchanged when
     * a cycle is already running.
     */
    private val _lastReport = MutableStateFlow<VoucherHealthReport?>(null)
    val lastReport: StateFlow<VoucherHealthReport?> = _lastReport.asStateFlow()

    /**
     * Starts at 0, so the first fleetCycle always runs.
     */
    private var lastFleetMs = 0L

    fun lastSummary(routerId: String?): String? =
        routerId?.let { prefs.expiryGuardSummary(it) }

    /**
     * Registra las ventas del router activo SIN reparar nada.
     * Si ya hay un ciclo en marcha no espera: devuelve 0.
     */
    suspend fun syncSales(): Int {
        if (!mutex.tryLock()) return 0
        try {
            val rid = routerRepo.getActiveRouter()?.id ?: return 0
            routerRepo.ensureConnected()
            // A scan failure or the 60-second timeout both give 0 sales.
            return withTimeoutOrNull(60_000) {
                val report = planRepo.scanVoucherHealth().getOrNull() ?: return@withTimeoutOrNull 0
                recordSales(rid, report)
            } ?: 0
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Cuenta las ventas del reporte y repara las ventas grabadas a 0.
     * No hace nada si el router activo ya no es `rid`.
     * Precio por profile: el del plan y, si no, el del profile del router
     * (precio o, si no es positivo, precio de venta); solo cuentan precios > 0.
     */
    private fun recordSales(rid: String, report: VoucherHealthReport): Int {
        // The active router may have changed during the scan, so sales go only to the router that
        // was scanned.
        if (routerRepo.getActiveRouter()?.id != rid) return 0
        // Maps router profile name to plan price. If two plans share a profile, toMap keeps the
        // last one.
        val planPrices = planRepo.listPlans()
            .mapNotNull { p -> p.routerProfileName?.let { it to p.price } }
            .toMap()
        val cnt = routerRepo.recordRouterSales(rid, report.checks, report.profiles, planPrices)
        // A price that is not positive falls back to the selling price. Example: price "0" and
        // sellingPrice "5" give 5.0; unparsable values give 0.0, which the filter below drops.
        val profilePrices = report.profiles.mapValues { (_, engine) ->
            engine.price.toDoubleOrNull()?.takeIf { it > 0 }
                ?: engine.sellingPrice.toDoubleOrNull()
                ?: 0.0
        }
        // In a map sum the right side wins, so for the same profile a plan price of 10 overrides
        // a router price of 12.
        return cnt + routerRepo.repairZeroSales(
            rid,
            profilePrices.filter { (_, price) -> price > 0 } + planPrices.filter { (_, price) -> price > 0 },
        )
    }

    suspend fun runCycle(autoRepair: Boolean = true): VoucherHealthReport? {
        if (!prefs.expiryGuardEnabled) {
            // Aunque el monitor esté apagado, las ventas se siguen registrando.
            syncSales()
            return null
        }
        // Another cycle is running, so the possibly stale or null last report is returned.
        if (!mutex.tryLock()) return _lastReport.value
        try {
            val scannedId = routerRepo.getActiveRouter()?.id ?: return null
            routerRepo.ensureConnected()
            // The finally block still releases the lock on this early return.
            if (!routerRepo.activeReachable()) return null

            return withTimeoutOrNull(120_000) {
                // Failures while setting up the expiry engine are ignored and the scan goes ahead.
                runCatching {
                    planRepo.ensureExpiryEngine(planRepo.deviceTimezone())
                }

                val stageReport = planRepo.scanVoucherHealth().getOrNull()
                    ?: return@withTimeoutOrNull null

                val problems = stageReport.count(VoucherHealth.EXPIRED_STILL_ACTIVE) +
                    stageReport.count(VoucherHealth.UNREADABLE_DATE) +
                    stageReport.count(VoucherHealth.USED_WITHOUT_EXPIRY)

                // Solo se repara con el reloj del router bien; después se vuelve a escanear.
                val finalReport = if (autoRepair && stageReport.clockOk && problems > 0) {
                    planRepo.repairVoucherHealth(stageReport, UsedWithoutExpiryPolicy.NOW_PLUS_VALIDITY)
                    // If the rescan fails, the pre-repair report is kept.
                    planRepo.scanVoucherHealth().getOrNull() ?: stageReport
                } else {
                    stageReport
                }

                // Published before sales and journal work, so a failure in those steps does not
                // hide the report.
                _lastReport.value = finalReport

                runCatching {
                    recordSales(scannedId, finalReport)
                }

                // Nombres de los tickets que ya están en el diario del router activo.
                val journaled = runCatching {
                    val rid = routerRepo.getActiveRouter()?.id ?: return@runCatching emptySet()
                    val logs = routerRepo.readGuardLog().getOrThrow()
                    val profileByName = finalReport.checks.associate { c -> c.name to c.profile }
                    // profileByName lets journal entries carry each ticket's profile taken from
                    // this scan.
                    val (newEntries, silent) = journal.ingest(rid, logs, profileByName)
                    if (!silent) {
                        assistant.onGuardEvents(newEntries, routerRepo.getActiveRouter())
                    }
                    // Holds every journaled name, not just the new ones; any failure above yields
                    // an empty set.
                    journal.entries(rid).map { it.name }.toSet()
                }.getOrDefault(emptySet())

                runCatching { assistant.onReport(finalReport, journaled) }
                runCatching { assistant.expiringSoon(finalReport) }
                runCatching { assistant.dailyReportIfDue() }

                finalReport
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Pasa al diario el log del guardián de los demás routers (no el activo).
     * Como mucho cada 5 minutos salvo con `force`; cada router tiene 25 s.
     */
    suspend fun fleetCycle(force: Boolean = false) {
        if (!prefs.expiryGuardEnabled) return
        val now = Clock.System.now().toEpochMilliseconds()
        // Example: a cycle 4 minutes after the last one is skipped unless force is set.
        if (!force && now - lastFleetMs < 5 * 60_000) return
        // Stamped before the loop, so a cycle where every router fails still starts the 5-minute
        // wait.
        lastFleetMs = now

        val activeId = routerRepo.getActiveRouter()?.id
        val fleet = routerRepo.listRouters().filter { it.id != activeId }
        for (cfg in fleet) {
            // A slow router is dropped after 25 s and the loop moves to the next one.
            withTimeoutOrNull(25_000) {
                val logs = routerRepo.readGuardLogFor(cfg).getOrNull() ?: return@withTimeoutOrNull
                // No scan exists for these routers, so no profile map is passed.
                val (newEntries, silent) = journal.ingest(cfg.id, logs, emptyMap())
                if (!silent) runCatching { assistant.onGuardEvents(newEntries, cfg) }
            }
        }
    }

    /**
     * Installe ou répare le gardien sur le routeur actif : fuseau et NTP, planificateur `jpc-guard`
     * et moteur de chaque forfait ELAPSED (PlanRepository.setupExpiryEngine). [onProgress] reçoit
     * l'avancement et l'étape.
     */
    suspend fun setupExpirySystem(
        timezoneLabel: String,
        onProgress: (Float, String) -> Unit = { _, _ -> },
    ): ExpirySetupReport {
        onProgress(0.2f, "Horloge, gardien et forfaits…")
        val report = planRepo.setupExpiryEngine(timezoneLabel)
        onProgress(1f, "Terminé")
        return report
    }

    /** Publica un reporte como el último. */
    fun publish(report: VoucherHealthReport) {
        _lastReport.value = report
    }
}
