/*
 * Grants and revokes temporary internet access per device by switching router NAT and filter rules
 * that carry a per-device comment tag, and by keeping one scheduler entry per device whose start
 * date and time mark when access ends. Every repository call is unwrapped with getOrThrow inside
 * runCatching, so the first failing call aborts the operation and becomes the returned failure.
 */
package com.obtelin.ticket.data.access

import com.obtelin.ticket.data.cloud.VpsDevice
import com.obtelin.ticket.data.repository.RouterRepository

/**
 * Couche réseau de l'accès temporaire internet. Toute la config est lue depuis le routeur
 * (taggée `jpc-dev-<id>`).
 */
class DeviceAccessService(private val repo: RouterRepository) {

    private val nat = "/ip/firewall/nat"
    private val filter = "/ip/firewall/filter"
    private val scheduler = "/system/scheduler"

    /** État de chaque appareil géré : clé = deviceId. */
    suspend fun states(): Result<Map<Int, TempAccess.State>> = runCatching {
        // Maps device id to "start-date start-time" of its scheduler; names deviceIdOf rejects are
        // dropped, and for duplicate ids toMap keeps the last entry.
        val schedByDevice = repo.listTable(scheduler).getOrThrow()
            .mapNotNull { s ->
                val id = TempAccess.deviceIdOf(s["name"]) ?: return@mapNotNull null
                id to "${s["start-date"].orEmpty()} ${s["start-time"].orEmpty()}".trim()
            }
            .toMap()

        val rules = repo.listTable(nat).getOrThrow().filter { r ->
            r["comment"].orEmpty().startsWith("jpc-dev-")
        }
        // Ids come from the comment suffix, so a non-numeric suffix such as "jpc-dev-x" is
        // skipped.
        val ruleIds = rules.mapNotNull { r ->
            r["comment"]?.removePrefix("jpc-dev-")?.toIntOrNull()
        }.toSet()

        // A device is listed if it has a NAT rule or a scheduler; without a scheduler endsAt is
        // null, and without rules active is false.
        val allIds = ruleIds + schedByDevice.keys
        allIds.associateWith { id ->
            val own = rules.filter { it["comment"] == TempAccess.ruleTag(id) }
            TempAccess.State(
                deviceId = id,
                expiresAt = schedByDevice[id],
                // vrai seulement s'il existe au moins une règle NAT de l'appareil
                // et qu'elles sont toutes désactivées (disabled = "true").
                closed = own.isNotEmpty() && own.all { it["disabled"] == "true" },
            )
        }
    }

    /** Active les règles ; si minutes n'est pas null, programme un scheduler à l'échéance. */
    suspend fun setAccess(deviceId: Int, minutes: Int?): Result<String?> = runCatching {
        // Rules are enabled before the clock is read, so a clock failure leaves them enabled with
        // no scheduler.
        setRulesEnabled(deviceId, true)
        removeScheduler(deviceId) // purge d'un éventuel ancien scheduler

        var endsAt: String? = null
        if (minutes != null) {
            val clock = repo.listTable("/system/clock").getOrThrow().firstOrNull()
                ?: error("Horloge du routeur illisible.")
            val params = TempAccess.schedulerParams(
                deviceId, clock["date"].orEmpty(), clock["time"].orEmpty(), minutes,
            ) ?: error("Format d'horloge du routeur non reconnu (${clock["date"]}).")
            repo.addRow(scheduler, params).getOrThrow()
            endsAt = "${params["start-date"]} ${params["start-time"]}"
        }
        // Null when minutes is null, meaning access with no scheduled end.
        endsAt
    }

    /** Ouvre l'accès à l'appareil publié pour [minutes] (null : sans fin), puis renvoie l'état de chaque appareil. */
    suspend fun grant(device: VpsDevice, minutes: Int?): Result<Map<Int, TempAccess.State>> =
        setAccess(device.id, minutes).mapCatching { states().getOrThrow() }

    /** Désactive immédiatement les règles et supprime le scheduler de l'appareil. */
    suspend fun closeNow(deviceId: Int): Result<Unit> = runCatching {
        setRulesEnabled(deviceId, false)
        removeScheduler(deviceId)
    }

    /**
     * Removes every scheduler with this device's name, so duplicates are all cleared; rows lacking
     * ".id" are left.
     */
    private suspend fun removeScheduler(deviceId: Int) {
        repo.listTable(scheduler).getOrThrow()
            .filter { it["name"] == TempAccess.schedulerName(deviceId) }
            .forEach { s -> s[".id"]?.let { repo.removeRow(scheduler, it).getOrThrow() } }
    }

    private suspend fun setRulesEnabled(deviceId: Int, enabled: Boolean) {
        val comment = TempAccess.ruleTag(deviceId)
        // Both tables are updated, although states() reads only the NAT table.
        for (table in listOf(nat, filter)) {
            repo.listTable(table).getOrThrow()
                .filter { it["comment"] == comment }
                .forEach { r ->
                    r[".id"]?.let { id ->
                        repo.setRow(table, id, mapOf("disabled" to if (enabled) "no" else "yes")).getOrThrow()
                    }
                }
        }
    }
}
