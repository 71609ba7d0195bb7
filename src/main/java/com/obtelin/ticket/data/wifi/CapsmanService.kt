/*
 * Manages a router's CAPsMAN through RouterRepository table reads, row writes and commands.
 * status() checks the newer /interface/wifi tree first, then the legacy /caps-man tree, and
 * returns a Flavor that callers pass back to aps, clients, enable and disable, which choose their
 * paths from it. enable writes the configuration named by CONF through upsert, adds a provisioning
 * rule only if none points at CONF, then turns the manager on. Failed reads become empty lists,
 * while failed writes throw inside runCatching and come back as a failed Result.
 */
package com.obtelin.ticket.data.wifi

import com.obtelin.ticket.data.repository.RouterRepository

/**
 * Gère CAPsMAN (provisioning auto) :
 * détecte le flavor disponible, crée la config du SSID, et liste
 * les AP (remote-cap) + clients (registration-table) associés.
 *
 * Les commandes d'écriture **activent CAPsMAN et les paramètres de SSID**,
 * mais ne désactivent **pas** le WiFi autonome des radios.
 */
class CapsmanService(private val repo: RouterRepository) {

    /**
     * NONE means neither manager table returned a row, so aps and clients return empty lists and
     * enable fails.
     */
    enum class Flavor { LEGACY, WIFI, NONE }

    data class Ap(val name: String, val identity: String, val address: String, val state: String, val radioMac: String)
    data class Client(val mac: String, val ap: String, val signal: Int?, val uptime: String)
    data class Status(val flavor: Flavor, val enabled: Boolean, val ssid: String)

    // ---- Détection + statut ----
    suspend fun status(): Status {
        /**
         * A failed or empty read falls through to the legacy check, so an unreachable router
         * reports NONE rather than an error.
         */
        val capsman = repo.listTable("/interface/wifi/capsman").getOrNull()?.firstOrNull()
        if (capsman != null) {
            val cfg = repo.listTable("/interface/wifi/configuration", mapOf("name" to CONF)).getOrDefault(emptyList()).firstOrNull()
            // Only the exact string "true" counts as enabled, and a missing key counts as
            // disabled. The SSID is empty while no CONF configuration exists.
            return Status(Flavor.WIFI, capsman["enabled"] == "true", cfg?.get("ssid").orEmpty())
        }
        val mgr = repo.listTable("/caps-man/manager").getOrNull()?.firstOrNull()
            ?: return Status(Flavor.NONE, false, "")
        val cfg = repo.listTable("/caps-man/configuration", mapOf("name" to CONF)).getOrDefault(emptyList()).firstOrNull()
        return Status(Flavor.LEGACY, mgr["enabled"] == "true", cfg?.get("ssid").orEmpty())
    }

    suspend fun aps(f: Flavor): List<Ap> {
        val rows = when (f) {
            Flavor.WIFI -> repo.listTable("/interface/wifi/capsman/remote-cap").getOrDefault(emptyList())
            Flavor.LEGACY -> repo.listTable("/caps-man/remote-cap").getOrDefault(emptyList())
            Flavor.NONE -> return emptyList()
        }
        // When a row has no name key, the AP name falls back to identity. Other missing fields
        // become empty strings.
        return rows.map { Ap(it["name"] ?: it["identity"].orEmpty(), it["identity"].orEmpty(),
            it["address"].orEmpty(), it["state"].orEmpty(), it["base-mac"].orEmpty()) }
    }

    suspend fun clients(f: Flavor): List<Client> {
        val rows = when (f) {
            Flavor.WIFI -> repo.listTable("/interface/wifi/registration-table").getOrDefault(emptyList())
            Flavor.LEGACY -> repo.listTable("/caps-man/registration-table").getOrDefault(emptyList())
            Flavor.NONE -> emptyList()
        }
        return rows.map {
            // signal is preferred over rx-signal, and only the text before '@' is parsed, so
            // "-62@5GHz" gives -62. Absent or non-numeric values give null.
            val signal = (it["signal"] ?: it["rx-signal"])?.substringBefore('@')?.trim()?.toIntOrNull()
            // The ap field holds the registration row's interface, not a name from aps().
            Client(it["mac-address"].orEmpty(), it["interface"].orEmpty(), signal, it["uptime"].orEmpty())
        }
    }

    // ---- Activer / configurer (idempotent) ----
    suspend fun enable(f: Flavor, ssid: String, password: String, bridge: String): Result<Unit> = runCatching {
        require(ssid.isNotBlank()) { "Nom du réseau requis." }
        // An empty password means an open network, and no security keys are written below. A
        // failed require is caught by runCatching and returned as a failure.
        require(password.isEmpty() || password.length >= 8) { "Mot de passe : 8 caractères minimum (ou vide)." }

        when (f) {
            Flavor.WIFI -> {
                // 1) Configuration capsman (datapath, sécurité).
                val cfg = buildMap {
                    put("name", CONF); put("ssid", ssid.trim()); put("datapath.bridge", bridge)
                    if (password.isNotEmpty()) {
                        put("security.authentication-types", "wpa2-psk,wpa3-psk")
                        put("security.passphrase", password)
                    }
                }
                // The configuration is written before the provisioning rule, so the rule refers to
                // a row that already exists.
                upsert("/interface/wifi/configuration", cfg)
                // 2) Règle de provisioning auto des CAP au master-configuration.
                val prov = repo.listTable("/interface/wifi/provisioning").getOrDefault(emptyList())
                // Checking for an existing rule keeps repeated enable calls from adding duplicate
                // rules.
                if (prov.none { it["master-configuration"] == CONF }) {
                    repo.addRow("/interface/wifi/provisioning", mapOf(
                        "action" to "create-dynamic-enabled", "master-configuration" to CONF, "comment" to "jpc capsman")).getOrThrow()
                }
                // 3) Activer CAPsMAN.
                repo.runCommand("/interface/wifi/capsman/set", mapOf("enabled" to "yes", "interfaces" to bridge)).getOrThrow()
            }
            Flavor.LEGACY -> {
                val cfg = buildMap {
                    put("name", CONF); put("ssid", ssid.trim()); put("datapath.bridge", bridge); put("datapath.local-forwarding", "no")
                    if (password.isNotEmpty()) {
                        put("security.authentication-types", "wpa2-psk"); put("security.passphrase", password); put("security.encryption", "aes-ccm")
                    }
                }
                upsert("/caps-man/configuration", cfg)
                val prov = repo.listTable("/caps-man/provisioning").getOrDefault(emptyList())
                if (prov.none { it["master-configuration"] == CONF }) {
                    repo.addRow("/caps-man/provisioning", mapOf(
                        "action" to "create-dynamic-enabled", "master-configuration" to CONF, "comment" to "jpc capsman")).getOrThrow()
                }
                repo.runCommand("/caps-man/manager/set", mapOf("enabled" to "yes")).getOrThrow()
            }
            // error() throws, and runCatching turns that into a failed Result.
            Flavor.NONE -> error("CAPsMAN indisponible sur ce routeur.")
        }
    }

    /**
     * Only the enabled flag changes, so the configuration and provisioning rows stay and a later
     * enable updates them. NONE succeeds without sending anything.
     */
    suspend fun disable(f: Flavor): Result<Unit> = runCatching {
        when (f) {
            Flavor.WIFI -> repo.runCommand("/interface/wifi/capsman/set", mapOf("enabled" to "no")).getOrThrow()
            Flavor.LEGACY -> repo.runCommand("/caps-man/manager/set", mapOf("enabled" to "no")).getOrThrow()
            Flavor.NONE -> Unit
        }
    }

    /** Crée la ligne `name=jpc-caps` si absente, sinon la met à jour. */
    private suspend fun upsert(path: String, params: Map<String, String>) {
        // The lookup filters on name=CONF, and only the first match is used.
        val existing = repo.listTable(path, mapOf("name" to CONF)).getOrDefault(emptyList()).firstOrNull()
        if (existing == null) repo.addRow(path, params).getOrThrow()
        else repo.setRow(path, existing.getValue(".id"), params - "name").getOrThrow()
    }

    /**
     * CONF names both the configuration row and the provisioning master-configuration, which links
     * the two.
     */
    companion object { const val CONF = "jpc-caps" }
}
