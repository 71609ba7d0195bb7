/*
 * Runs bulk delete, disable and enable actions on the active router's hotspot users, and lists and
 * restores archived users. apply holds a mutex so only one bulk action runs at a time, and it
 * checks for an active router and a connection first. A deletion records revenue for used
 * vouchers, copies each full router row into the local archive as JSON, removes the rows,
 * disconnects the users and re-reads the table to see what really vanished. Disable and enable
 * write the disabled attribute and verify it the same way. archive decodes stored rows back into
 * objects, and restore re-adds them with a fixed set of fields.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.CloudSyncBus
import com.obtelin.ticket.data.expiry.VoucherCheck
import com.obtelin.ticket.data.expiry.VoucherHealthReport
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.db.ObteLinDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Actions de masse sur les jetons + archivage/restauration à 30 jours.
 *
 * Suppression : chaque jeton est d'abord copié dans la corbeille (JSON) avant
 * d'être supprimé du routeur.
 */
class VoucherBulkService(
    private val db: ObteLinDatabase,
    private val client: MikrotikClient,
    private val routerRepository: RouterRepository,
    private val planRepository: PlanRepository,
    private val syncBus: CloudSyncBus,
) {
    /**
     * The same instance encodes rows during deletion and decodes them in archive(), so writing and
     * reading share one configuration.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Router rows are flat string-to-string maps, so this serializer round-trips them into the
     * rowJson column and back.
     */
    private val rowSerializer = MapSerializer(String.serializer(), String.serializer())
    /**
     * Only apply uses this lock, and tryLock makes a concurrent second call fail at once instead
     * of waiting; restore does not take it.
     */
    private val mutex = Mutex()

    /** Bilan de santé frais, directement depuis le routeur. */
    suspend fun inventory(): Result<VoucherHealthReport> {
        // The health scan is delegated; this call only makes sure the router link is up before it
        // runs.
        routerRepository.ensureConnected()
        return planRepository.scanVoucherHealth()
    }

    /**
     * Applique [action] à [targets]. Supprimer archive d'abord puis efface le
     * routeur, ferme la comptabilité et annexe le motif de suppression.
     */
    suspend fun apply(
        action: BulkAction,
        targets: List<VoucherCheck>,
        reason: String = "",
        onProgress: (Float, String) -> Unit = { _, _ -> },
    ): Result<BulkOutcome> = withContext(Dispatchers.Default) {
        // The lock check sits outside try because the lock is not held in this branch, so the
        // finally unlock must not run for it.
        if (!mutex.tryLock()) {
            return@withContext Result.failure(IllegalStateException("Une opération groupée est déjà en cours."))
        }
        try {
            runCatching {
                val routerId = routerRepository.activeRouter?.id
                    ?: throw IllegalStateException("Aucun routeur actif.")
                routerRepository.ensureConnected()

                // Ids drive router writes, with blanks dropped and duplicates collapsed; for
                // example, ids "*1", "*1" and "" give just "*1". Names drive lookups and
                // disconnects.
                val ids = targets.map { it.id }.filter { it.isNotBlank() }.distinct()
                val names = targets.map { it.name }.toSet()
                // With no usable id, it returns early with an empty outcome, before any progress
                // callback or router write.
                if (ids.isEmpty()) return@runCatching BulkOutcome(action, 0, 0)

                onProgress(0.05f, "Préparation…")
                val outcome = when (action) {
                    BulkAction.DELETE -> {
                        // Enregistre les ventes des jetons déjà utilisés avant la suppression.
                        onProgress(0.10f, "Enregistrement des ventes…")
                        // A voucher counts as sold if it has uptime or traffic, or a comment that
                        // is not empty and, in lowercase, starts with neither "vc" nor "up". A
                        // "VC-batch" comment with no usage is not sold, while "Client" is.
                        val sold = targets.filter {
                            val c = it.comment.lowercase()
                            it.uptimeSeconds > 0L || it.bytes > 0L ||
                                (c.isNotEmpty() && !c.startsWith("vc") && !c.startsWith("up"))
                        }
                        val soldNames = sold.map { it.name }.toSet()
                        // Revenue is reconciled before the rows leave the router.
                        routerRepository.reconcileUsageRevenue(routerId, soldNames)
                        onProgress(0.25f, "Copie de sauvegarde dans la corbeille…")
                        // Full rows are read by name so that every attribute is archived; a name
                        // missing from the router produces no archive entry.
                        val rows = readRows(names, fullRow = true)
                        // One timestamp serves the whole batch: it is part of each archive id and
                        // the base of the purge cutoff.
                        val now = Clock.System.now().toEpochMilliseconds()
                        // The archive inserts commit together in one transaction, before
                        // removeRows, so a router failure afterwards still leaves the copies.
                        db.transaction {
                            rows.forEach { row ->
                                val username = row["name"].orEmpty()
                                // The id joins router, username and batch time, such as
                                // "r1:u5:1000".
                                db.obteLinDatabaseQueries.archiveVoucher(
                                    id = "$routerId:$username:$now",
                                    routerId = routerId,
                                    username = username,
                                    rowJson = json.encodeToString(rowSerializer, row),
                                    reason = reason.ifBlank { "Suppression groupée" },
                                    archivedAt = now,
                                )
                            }
                        }
                        onProgress(0.45f, "Suppression de ${ids.size} jeton(s)…")
                        // Rows are removed by id, and a failure throws out of runCatching after
                        // archiving, skipping the disconnects, accounting and purge.
                        client.removeRows("/ip/hotspot/user", ids).getOrThrow()
                        onProgress(0.75f, "Déconnexion des personnes connectées…")
                        planRepository.disconnectUsers(names)
                        onProgress(0.90f, "Vérification…")
                        // Reading only name and disabled is enough to tell which names survived.
                        val stillThere = readRows(names, fullRow = false)
                            .mapNotNull { it["name"] }.toSet()
                        // The deleted count comes from the router's actual state: 3 names with 1
                        // still present give 2 removed.
                        val removed = names - stillThere
                        db.transaction {
                            // Marque comme supprimés les jetons disparus du routeur.
                            removed.forEach {
                                db.obteLinDatabaseQueries.markTicketRemoved(routerId, it)
                            }
                        }
                        // Archive entries older than ARCHIVE_DAYS are purged; the cutoff is now
                        // minus 30 × 86,400,000 ms, or 2,592,000,000 ms.
                        db.obteLinDatabaseQueries.purgeVoucherArchive(
                            now - ARCHIVE_DAYS * 24L * 60L * 60L * 1000L,
                        )
                        syncBus.notifyChanged()
                        BulkOutcome(
                            action = BulkAction.DELETE,
                            requested = ids.size,
                            done = removed.size,
                            archived = rows.size,
                            revenueRecorded = soldNames.size,
                            disconnected = names.size,
                        )
                    }
                    BulkAction.DISABLE -> {
                        onProgress(0.30f, "Désactivation de ${ids.size} jeton(s)…")
                        // All ids are disabled in one call, and a failure throws before anyone is
                        // disconnected.
                        client.setRows("/ip/hotspot/user", ids, mapOf("disabled" to "yes")).getOrThrow()
                        onProgress(0.70f, "Déconnexion des personnes connectées…")
                        planRepository.disconnectUsers(names)
                        onProgress(0.90f, "Vérification…")
                        // A row whose disabled value is not "true" counts as still enabled, and
                        // deleted holds ids minus that count, so 10 ids with 1 still enabled give
                        // 9.
                        val stillEnabled = readRows(names, fullRow = false).count { it["disabled"] != "true" }
                        syncBus.notifyChanged()
                        BulkOutcome(
                            action = BulkAction.DISABLE,
                            requested = ids.size,
                            done = ids.size - stillEnabled,
                            disconnected = names.size,
                        )
                    }
                    BulkAction.ENABLE -> {
                        onProgress(0.40f, "Réactivation de ${ids.size} jeton(s)…")
                        client.setRows("/ip/hotspot/user", ids, mapOf("disabled" to "no")).getOrThrow()
                        onProgress(0.90f, "Vérification…")
                        // This mirrors the disable check: rows still reading "true" are counted,
                        // and deleted reports how many were re-enabled.
                        val stillDisabled = readRows(names, fullRow = false).count { it["disabled"] == "true" }
                        syncBus.notifyChanged()
                        BulkOutcome(
                            action = BulkAction.ENABLE,
                            requested = ids.size,
                            done = ids.size - stillDisabled,
                        )
                    }
                }
                // Progress reaches 1 only when the chosen branch finished without throwing.
                onProgress(1f, "Terminé")
                outcome
            }
        } finally {
            // The lock taken above is released whether runCatching produced a success or a
            // failure.
            mutex.unlock()
        }
    }

    /**
     * Both modes fetch the whole table and filter locally by name, full mode with every attribute
     * and light mode with only name and disabled.
     */
    private suspend fun readRows(names: Set<String>, fullRow: Boolean): List<Map<String, String>> {
        val attrs = if (fullRow) {
            client.listTable("/ip/hotspot/user").getOrThrow()
        } else {
            client.listTableFields("/ip/hotspot/user", fields = listOf("name", "disabled")).getOrThrow()
        }
        return attrs.filter { names.contains(it["name"]) }
    }

    // ── Archive ─────────────────────────────────────────────────────────────

    fun archive(): List<ArchivedVoucher> {
        // With no active router, an empty list comes back instead of a failure.
        val routerId = routerRepository.activeRouter?.id ?: return emptyList()
        // Rows whose JSON fails to decode are dropped, so the list can be shorter than the stored
        // archive.
        return db.obteLinDatabaseQueries.selectArchivedVouchers(routerId)
            .executeAsList()
            .mapNotNull { row ->
                val map = runCatching { json.decodeFromString(rowSerializer, row.rowJson) }.getOrNull()
                    ?: return@mapNotNull null
                ArchivedVoucher(
                    id = row.id,
                    username = row.username,
                    profile = map["profile"].orEmpty(),
                    comment = map["comment"].orEmpty(),
                    reason = row.reason,
                    archivedAtEpochMs = row.archivedAt,
                    row = map,
                )
            }
    }

    /** Restaure les jetons sélectionnés sur le routeur actif. */
    suspend fun restore(items: List<ArchivedVoucher>, onProgress: (Float) -> Unit = {}): Result<Int> =
        withContext(Dispatchers.Default) {
            runCatching {
                // Unlike apply, restore takes no bulk lock.
                routerRepository.ensureConnected()
                // Garde-fou de doublon : ne restaure pas un nom déjà présent.
                val existing = client.listTableFields("/ip/hotspot/user", fields = listOf("name"))
                    .getOrThrow()
                    .mapNotNull { it["name"] }.toSet()
                var done = 0
                // A name already on the router is not re-added, but its archive entry is still
                // marked restored and counted in done.
                items.forEachIndexed { index, voucher ->
                    if (voucher.username !in existing) {
                        // Only listed fields with non-blank values are sent, so usage counters and
                        // other router attributes stay out.
                        val attrs = voucher.row
                            .filterKeys { it in RESTORABLE }
                            .filterValues { it.isNotBlank() }
                        // A failed add throws and ends the loop, and entries processed before it
                        // stay marked restored.
                        client.addRow("/ip/hotspot/user", attrs).getOrThrow()
                    }
                    db.obteLinDatabaseQueries.markVoucherRestored(
                        Clock.System.now().toEpochMilliseconds(), voucher.id,
                    )
                    done++
                    onProgress((index + 1f) / items.size)
                }
                // The sync bus is notified only if at least one entry was processed.
                if (done > 0) syncBus.notifyChanged()
                done
            }
        }

    companion object {
        /**
         * This sets archive retention in days and gives the purge cutoff after each deletion.
         */
        const val ARCHIVE_DAYS = 30

        // Champs RouterOS sûrs à réinjecter. On ne renvoie jamais les compteurs
        // d'usage (bytes-in/out, uptime) : un jeton restauré repart à neuf.
        private val RESTORABLE = setOf(
            "name", "password", "profile", "server", "comment",
            "limit-uptime", "limit-bytes-total", "limit-bytes-in", "limit-bytes-out",
            "mac-address", "address", "email", "disabled",
        )
    }
}
