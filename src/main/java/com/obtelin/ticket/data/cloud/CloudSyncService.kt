/*
 * Backs up and restores the app's routers, per-router and global settings, plans and tickets as
 * one JSON CloudBackup exchanged with the account through the API client. Local change signals on
 * the bus pass through a debounced collector into pushNow, which assembles a backup with
 * buildBackup and uploads it. Restore paths run pull, then restore, then router reconciliation
 * with the cloud. Every account-level operation increments autoPushHold first and decrements it in
 * finally, so the collector drops change signals while one is running. These operations also keep
 * prefs.dataAccountId in step with whose data sits in the local database.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.data.repository.reconcileFromCloud
import com.obtelin.ticket.domain.model.CloudBackup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.debounce
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Orchestre la synchronisation cloud : sauvegarde ([pushNow]) et restauration
 * ([pull]/[restore]) du [CloudBackup] entre l'appareil et le compte.
 */
class CloudSyncService(
    private val api: ObteLinApiClient,
    private val routerRepo: RouterRepository,
    private val planRepo: PlanRepository,
    private val ticketRepo: TicketRepository,
    private val prefs: AppPreferences,
    private val session: CloudSession,
    private val bus: CloudSyncBus,
) {
    /**
     * ignoreUnknownKeys lets a payload that carries fields CloudBackup lacks still decode, and
     * encodeDefaults writes default-valued properties into the upload too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Compteur de « détention » de l'autosync. Tant qu'une opération critique
     * (changement de compte, restauration…) est en cours, l'autosync est
     * suspendu : sinon la suppression/ajout en rafale déclencherait des
     * sauvegardes intermédiaires — voire une sauvegarde « vide » qui
     * effacerait le backup du compte courant avant la restauration suivante.
     */
    @Volatile private var autoPushHold = 0
    /**
     * A counter rather than a flag, so holds can nest: switchToAccount holds (1), calls
     * pullAndRestore (2), which calls restore (3), and autosync stays blocked until all three
     * finally blocks bring it back to 0.
     */
    private fun holdAutoPush() { synchronized(this) { autoPushHold++ } }
    /**
     * Floors at zero, so an unmatched release leaves the counter at 0 instead of going negative.
     */
    private fun releaseAutoPush() { synchronized(this) { autoPushHold = (autoPushHold - 1).coerceAtLeast(0) } }

    /** Sérialise l'auto-push avec les opérations critiques : elles attendent la fin d'un envoi déjà lancé. */
    private val autoPushLock = Mutex()

    /** Démarre le déclenchement automatique. */
    fun startAutoSync() {
        scope.launch {
            // Only the last signal of a burst gets through, once 5 000 ms pass with no newer
            // signal.
            bus.changes
                .debounce(AUTO_PUSH_DEBOUNCE_MS)
                .collect {
                    autoPushLock.withLock {
                    // Checked when the debounced signal arrives, not when the change happened; a
                    // signal dropped here is not retried until a later change.
                    if (autoPushHold != 0) return@withLock // opération critique en cours
                    if (!api.isLoggedIn) return@withLock
                    // On ignore une éventuelle erreur d'export : la prochaine
                    // modification relancera un cycle.
                    runCatching { pushNow() }
                    }
                }
        }
    }

    /** Assemble la sauvegarde locale complète. */
    fun buildBackup(): CloudBackup {
        // The router list is read once and reused, so the settings map holds exactly the routers
        // that go into the backup.
        val routers = routerRepo.listRouters()
        val routerSettings = routers.associate { r -> r.id to prefs.exportScopedSettings(r.id) }
        return CloudBackup(
            createdAtEpochMs = Clock.System.now().toEpochMilliseconds(),
            routers = routers,
            routerSettings = routerSettings,
            globalSettings = prefs.exportGlobalSettings(),
            plans = planRepo.listAllPlansForBackup(),
            tickets = ticketRepo.listAllTicketsForBackup(),
        )
    }

    /** Envoie la sauvegarde locale vers le compte cloud. */
    suspend fun pushNow(): Result<Unit> = withContext(Dispatchers.Default) {
        if (!api.isLoggedIn) return@withContext Result.failure(IllegalStateException("Non connecte au cloud"))
        runCatching {
            val backup = buildBackup()
            val payload = json.encodeToString(CloudBackup.serializer(), backup)
            // getOrThrow turns an API failure into an exception caught by runCatching, so
            // lastCloudBackupMs is set only after a successful upload.
            api.pushBackup(payload, prefs.deviceId(), backup.version).getOrThrow()
            prefs.lastCloudBackupMs = Clock.System.now().toEpochMilliseconds()
        }
    }

    /** Récupère la sauvegarde distante (ou `null` si aucune). */
    suspend fun pull(): Result<CloudBackup?> = withContext(Dispatchers.Default) {
        runCatching {
            // A response without a payload yields success(null), which is distinct from a failure;
            // pullAndRestore then skips the restore step.
            val raw = api.pullBackup().getOrThrow().payload ?: return@runCatching null
            json.decodeFromString(CloudBackup.serializer(), raw)
        }
    }

    /**
     * Restaure une sauvegarde dans la base locale.
     *
     * @param replace `true` pour effacer les données locales avant (changement
     *                de compte : on remplace totalement par le contenu du cloud).
     * @return nombre de routeurs restaurés.
     */
    suspend fun restore(backup: CloudBackup, replace: Boolean = false): Result<Int> =
        withContext(Dispatchers.Default) {
        // Held before the wipe so the burst of deletions and inserts cannot trigger a push of an
        // empty or half-restored database.
        holdAutoPush()
        try { runCatching {
            // The wipe runs inside runCatching: if a later step throws, local data stays wiped and
            // partly restored, and the result is a failure.
            autoPushLock.withLock { } // attend la fin d'un auto-push déjà lancé
            if (replace) routerRepo.wipeAllBusinessData()
            // 1. Routeurs + réglages par routeur.
            backup.routers.forEach { cfg ->
                routerRepo.saveRouter(cfg, setActiveIfFirst = false)
                // A router with no entry in routerSettings keeps whatever scoped settings it
                // already has locally.
                backup.routerSettings[cfg.id]?.let { prefs.importScopedSettings(cfg.id, it) }
            }
            // 2. Réglages globaux.
            prefs.importGlobalSettings(backup.globalSettings)
            // 3. Données partagées : forfaits puis tickets.
            backup.plans.forEach { runCatching { planRepo.savePlan(it, syncToRouter = false) } }
            // Each plan is saved under its own runCatching, so one bad plan is skipped, whereas an
            // exception from restoreTickets fails the whole restore.
            ticketRepo.restoreTickets(backup.tickets)
            // Active le premier routeur si rien n'est actif.
            backup.routers.firstOrNull()?.let {
                // Routers were saved with setActiveIfFirst = false, so activation is decided once
                // here: the first router in backup order, and only if none is active.
                if (routerRepo.getActiveRouter() == null) routerRepo.setActive(it.id)
            }
            // Counts the routers in the backup, not the local total; with replace = false, routers
            // already present are not counted.
            backup.routers.size
        } } finally { releaseAutoPush() }
    }

    /**
     * Aligne les données locales sur le compte cloud [userId] à la connexion :
     * purge les données d'un autre compte, fixe la propriété des données
     * locales, puis importe la sauvegarde du compte (si elle existe).
     */
    suspend fun ensureAccountData(userId: String): Result<Int> = withContext(Dispatchers.Default) {
        // With a blank userId, nothing is purged and ownership is unchanged; the current local
        // router count is returned.
        if (userId.isBlank()) return@withContext Result.success(routerRepo.listRouters().size)
        holdAutoPush() // évite l'auto-push intermédiaire du wipe → garde le backup du compte intact
        try {
        autoPushLock.withLock { }
        // Examples: an owner of "A" signing in as "B" is foreign; no owner with two routers is
        // foreign; no owner and no routers is not.
        val foreign = localDataIsForeign(userId)
        if (foreign) {
            // Unlike the later steps, this wipe is not wrapped, so an exception here propagates to
            // the caller instead of becoming a failed Result.
            routerRepo.wipeAllBusinessData()
            prefs.lastCloudBackupMs = 0L
            prefs.activationDecided = false
        }
        // Les données locales (propres si elles viennent d'être purgées) appartiennent à ce compte.
        prefs.dataAccountId = userId

        // Source de vérité = cloud : si les données locales viennent d'être
        // purgées ou si la base locale est vide, on tire le backup du compte et
        // on le restaure. Une base déjà peuplée pour ce compte n'est pas touchée.
        if (foreign || routerRepo.listRouters().isEmpty()) {
            runCatching { pullAndRestore(replace = true) }.getOrElse { Result.failure<Int>(it) }
                .onFailure { return@withContext Result.failure(it) }
        }
        // Aligne les routeurs locaux sur le cloud.
        runCatching { routerRepo.reconcileFromCloud() }
        // Pousse vers le cloud les routeurs locaux.
        runCatching { routerRepo.pushLocalRoutersToCloud() }
        // Sécurité : supprime les doublons de routeurs côté cloud.
        runCatching { routerRepo.pruneDuplicateCloudRouters() }
        // Always reports success once reached, because the failures of the reconcile, push and
        // prune steps above are swallowed; the count is taken after all of them.
        Result.success(routerRepo.listRouters().size)
        } finally { releaseAutoPush() }
    }

    /**
     * Les données locales appartiennent à un autre compte que [userId] : soit
     * elles sont rattachées à un autre compte, soit elles n'ont pas de
     * propriétaire mais contiennent déjà des routeurs.
     */
    private fun localDataIsForeign(userId: String): Boolean {
        val dataAccountId = prefs.dataAccountId
        if (dataAccountId != null) return dataAccountId != userId
        return routerRepo.listRouters().isNotEmpty()
    }

    /**
     * Restaure la sauvegarde du compte dans la base locale, puis synchronise
     * les routeurs avec le cloud.
     *
     * @param replace `true` : efface d'abord les données locales. `false` :
     *   les routeurs du cloud sont ajoutés à ceux déjà présents.
     * @return nombre de routeurs locaux après synchronisation.
     */
    suspend fun pullAndRestore(replace: Boolean = true): Result<Int> = withContext(Dispatchers.Default) {
        holdAutoPush() // pull + reconcile = écritures cloud-ordonnées, pas des sauvegardes locales
        try {
        // A pull failure returns at once (finally still releases the hold). A missing backup skips
        // restore, but reconciliation still runs; a failed restore returns its failure at once.
        pull().onFailure { return@withContext Result.failure(it) }.getOrNull()?.let {
            restore(it, replace).onFailure { e -> return@withContext Result.failure(e) }
        }
        // Aligne les routeurs sur le cloud, pousse les routeurs locaux puis
        // supprime les doublons côté cloud.
        runCatching { routerRepo.reconcileFromCloud() }
        runCatching { routerRepo.pushLocalRoutersToCloud() }
        runCatching { routerRepo.pruneDuplicateCloudRouters() }
        Result.success(routerRepo.listRouters().size)
        } finally { releaseAutoPush() }
    }

    /**
     * Bascule vers un compte enregistré sur cet appareil : sauvegarde le compte
     * courant dans son cloud, vide les données locales, aligne la session sur
     * [account] (via le token stocké) et restaure ses données.
     */
    suspend fun switchToAccount(account: SavedCloudAccount): Result<Int> = withContext(Dispatchers.Default) {
        holdAutoPush()
        try {
            autoPushLock.withLock { }
            // The push result is ignored, so the wipe goes ahead even if the current account could
            // not be backed up.
            if (api.isLoggedIn) runCatching { pushNow() } // sauvegarde le compte courant
            routerRepo.wipeAllBusinessData()
            prefs.lastCloudBackupMs = 0L
            prefs.activationDecided = false
            // Ownership is cleared between accounts so that, if the token check below fails, the
            // wiped database is not attributed to the previous account.
            prefs.dataAccountId = null

            // The saved token is adopted first so that me() is asked on behalf of the target
            // account.
            api.adoptToken(account.token)
            var acc = api.me().getOrElse {
                // A rejected token also removes the saved account and ends the session; local data
                // remains wiped.
                session.forgetAccount(account.userId)
                api.logout(); session.clear()
                return@withContext Result.failure(it)
            }
            val user = acc.user ?: return@withContext Result.failure(IllegalStateException("Session inconnue"))
            session.setSession(user, acc.subscription)
            prefs.lastSignInEmail = user.email
            // Ownership is set before pullAndRestore, so a later ensureAccountData treats the
            // restored data as this account's.
            prefs.dataAccountId = user.id

            val restored = pullAndRestore(replace = true)
            runCatching { routerRepo.reconcileFromCloud() }
            // Returns the outcome of pullAndRestore; the extra reconcile's result is ignored.
            restored
        } finally { releaseAutoPush() }
    }

    /**
     * Range le compte courant (sauvegarde cloud) puis déconnecte et vide les
     * données locales pour permettre la connexion à un autre compte.
     */
    suspend fun parkCurrentAccount(): Result<Unit> = withContext(Dispatchers.Default) {
        holdAutoPush()
        try {
            autoPushLock.withLock { }
            runCatching {
                // The inner runCatching keeps a failed push from stopping the logout and wipe that
                // follow.
                if (api.isLoggedIn) runCatching { pushNow() }
                api.logout()
                session.clear()
                routerRepo.wipeAllBusinessData()
                prefs.lastCloudBackupMs = 0L
                prefs.dataAccountId = null
            }
        } finally { releaseAutoPush() }
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope. The property is
     * initialized during construction, before startAutoSync can be called.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Quiet period of 5 000 ms that the autosync collector waits after the last change before
     * pushing.
     */
    companion object {
        /** Délai de regroupement des rafales de modifications avant auto-push. */
        const val AUTO_PUSH_DEBOUNCE_MS = 5_000L
    }
}
