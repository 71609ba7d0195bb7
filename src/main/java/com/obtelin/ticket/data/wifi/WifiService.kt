package com.obtelin.ticket.data.wifi

import com.obtelin.ticket.data.repository.RouterRepository
import java.util.Locale

/**
 * Gestion Wi-Fi (Point d'accès) au-dessus d'un [RouterRepository].
 */
class WifiService(private val repo: RouterRepository) {

    /** Paquet Wi-Fi exposé par le routeur. */
    enum class Stack(val base: String) { LEGACY("/interface/wireless"), WIFI("/interface/wifi"), WAVE2("/interface/wifiwave2") }

    /** Détecte le paquet Wi-Fi réellement en vigueur sur le routeur. */
    suspend fun stack(): Stack? {
        // Probes the stacks in declaration order (LEGACY, WIFI, then WAVE2) and returns the first
        // whose table has at least one row. A failed read counts the same as an empty table, so
        // null means no stack answered with rows.
        for (s in Stack.entries) {
            val rows = repo.listTable(s.base).getOrNull()
            if (!rows.isNullOrEmpty()) return s
        }
        return null
    }

    /** Une interface Wi-Fi (physique ou virtuelle) configurable. */
    data class Radio(
        val id: String,
        val name: String,          // "wlan2"
        val ssid: String,
        val band: String,          // "2ghz-ax" ...
        val frequency: String,     // "2412" / "AUTO" ...
        val disabled: Boolean,
        val running: Boolean,
        val hidden: Boolean,
        val secured: Boolean,      // un mot de passe / mode non Open
        val master: String,        // vide si physique, sinon son master principal
    ) {
        val isVirtual: Boolean get() = master.isNotBlank()
        val enabled: Boolean get() = !disabled
    }

    /** Lecture de la configuration de chaque interface Wi-Fi. */
    suspend fun radios(s: Stack): List<Radio> {
        val rows = repo.listTable(s.base).getOrNull().orEmpty()
        // Security profiles are read only for LEGACY, because only there does the secured flag
        // depend on a separate table; other stacks skip this extra request.
        val profiles = if (s == Stack.LEGACY) repo.listTable("/interface/wireless/security-profiles").getOrNull().orEmpty() else emptyList()
        return rows.map { r ->
            val profile = if (s == Stack.LEGACY) profiles.firstOrNull { it["name"] == r["security-profile"] } else null
            // Sur v6 le mdp vit dans un security-profile ; on lit son mode pour
            // savoir si un secret est en place sans l'exposer en clair.
            val secured = when (s) {
                // On LEGACY, an interface whose profile name matches no row gets no profile and so
                // reads as unsecured. Otherwise a non-blank authentication-types value, or the
                // plain "security" value, marks it secured.
                Stack.LEGACY -> profile?.get("mode") == "dynamic-keys"
                else -> (r["security.authentication-types"] ?: r["security"])?.isNotBlank() == true
            }
            // Each field tries the flat key first, then the dotted or alternative key, and falls
            // back to an empty string. Booleans are true only for the exact text "true", so a
            // missing value reads as false.
            Radio(
                id = r[".id"].orEmpty(),
                name = r["name"].orEmpty(),
                ssid = r["ssid"] ?: r["configuration.ssid"].orEmpty(),
                band = r["band"] ?: r["channel.band"] ?: r["configuration.band"].orEmpty(),
                frequency = r["frequency"] ?: r["channel.frequency"] ?: r["channel"].orEmpty(),
                disabled = r["disabled"] == "true",
                running = r["running"] == "true",
                hidden = (r["hide-ssid"] ?: r["configuration.hide-ssid"]) == "true",
                secured = secured,
                master = r["master-interface"] ?: r["master"].orEmpty(),
            )
        }
    }

    /** Activer / désactiver un réseau (interface). */
    suspend fun setEnabled(s: Stack, r: Radio, on: Boolean): Result<Unit> =
        repo.setRow(s.base, r.id, mapOf("disabled" to if (on) "no" else "yes"))

    /**
     * Modifier SSID + mot de passe. Le mot de passe reste un secret à
     * écrire dans le bon contexte du routeur :
     *  - RouterOS v6 : security-profile ("wpa2-psk" + wpa2-pre-shared-key) lié via `security-profile=`
     *  - RouterOS v7 : `security.authentication-types` + `security.passphrase`
     * Une passphrase vide désactive WPA → mode "none" (réseau ouvert).
     */
    suspend fun configure(s: Stack, r: Radio, ssid: String, password: String?, hidden: Boolean): Result<Unit> = runCatching {
        // The checks run inside runCatching, so invalid input returns a failed Result before any
        // router call. The length is checked before trimming, so surrounding spaces count toward
        // the 32-character limit.
        require(ssid.isNotBlank() && ssid.length <= 32) { "Nom du réseau : 1 à 32 caractères." }
        // A null password leaves security untouched, and an empty one makes the network open. Any
        // other value must be 8 to 63 characters, so a 7-character password fails here.
        require(password == null || password.isEmpty() || password.length in 8..63) {
            "Mot de passe : 8 à 63 caractères (ou vide pour un réseau ouvert)."
        }
        when (s) {
            Stack.LEGACY -> {
                val patch = mutableMapOf("ssid" to ssid.trim(), "hide-ssid" to if (hidden) "yes" else "no")
                if (password != null) {
                    // Only letters, digits, '-' and '_' are kept, so an interface named "wlan 2.4"
                    // maps to the profile "jpc-wlan24".
                    val safeName = "jpc-" + r.name.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
                    val sec = if (password.isEmpty()) mapOf("mode" to "none")
                              else mapOf("mode" to "dynamic-keys", "authentication-types" to "wpa2-psk",
                                         "wpa2-pre-shared-key" to password, "unicast-ciphers" to "aes-ccm", "group-ciphers" to "aes-ccm")
                    // The profile is created when no row has this name, otherwise the first match
                    // is overwritten. Both paths use getOrThrow, so the interface is patched only
                    // after its profile is written. A match without ".id" makes getValue throw,
                    // which also ends as a failed Result.
                    val existing = repo.listTable("/interface/wireless/security-profiles", mapOf("name" to safeName)).getOrNull()
                    if (existing.isNullOrEmpty()) repo.addRow("/interface/wireless/security-profiles", sec + ("name" to safeName)).getOrThrow()
                    else repo.setRow("/interface/wireless/security-profiles", existing.first().getValue(".id"), sec).getOrThrow()
                    // The interface is re-linked to the profile only when a password was given;
                    // with null its current profile stays.
                    patch["security-profile"] = safeName
                }
                repo.setRow(s.base, r.id, patch).getOrThrow()
            }
            else -> {
                val patch = mutableMapOf("configuration.ssid" to ssid.trim(), "configuration.hide-ssid" to if (hidden) "yes" else "no")
                if (password != null) {
                    // Clearing authentication-types leaves the network open; a non-empty password
                    // enables WPA2 and WPA3 PSK together.
                    if (password.isEmpty()) patch["security.authentication-types"] = ""
                    else { patch["security.authentication-types"] = "wpa2-psk,wpa3-psk"; patch["security.passphrase"] = password }
                }
                repo.setRow(s.base, r.id, patch).getOrThrow()
            }
        }
    }

    // ── Clients connectés ──────────────────────────────────────────────────

    data class Client(
        val id: String,            // .id dans registration-table
        val mac: String,
        val iface: String,
        val signal: Int?,          // dBm (-50 / -75 ...)
        val rate: String,          // tx-rate
        val uptime: String,
        val ip: String,
    ) {
        // A registration-table row is a client associated right now: online, last seen now.
        val online: Boolean get() = true
        val lastSeenMin: Int? get() = 0
        val ipv4: String? get() = ip.ifBlank { null }
        val displayName: String get() = iface.ifBlank { mac }
    }

    /**
     * Each step is 10 dBm: -60 gives 3 bars and -80 gives 1. Anything below -85, or a null value,
     * gives 0.
     */
    companion object {
        /** Signal en nombre de barres (0..4) à partir d'une valeur en dBm. */
        fun bars(dbm: Int?): Int = when {
            dbm == null -> 0
            dbm >= -55 -> 4
            dbm >= -65 -> 3
            dbm >= -75 -> 2
            dbm >= -85 -> 1
            else -> 0
        }
    }

    suspend fun clients(s: Stack): List<Client> {
        // Leases are keyed by upper-cased MAC, matching the lookup below, so a difference in
        // letter case cannot miss the match. When a MAC appears twice, associate keeps the last
        // lease. A failed lease read only leaves ip empty.
        val leases = repo.listTable("/ip/dhcp-server/lease").getOrNull().orEmpty()
            .associate { (it["mac-address"] ?: "").uppercase(Locale.ROOT) to (it["address"] ?: "") }
        val rows = repo.listTable("${s.base}/registration-table").getOrNull().orEmpty()
        return rows.map { r ->
            val mac = r["mac-address"].orEmpty()
            // The signal text is cut at '@', so "-62@5GHz" becomes -62. Unparseable text gives
            // null, which bars() turns into 0.
            Client(
                id = r[".id"].orEmpty(),
                mac = mac,
                iface = r["interface"].orEmpty(),
                signal = (r["signal-strength"] ?: r["signal"])?.substringBefore('@')?.trim()?.toIntOrNull(),
                rate = r["tx-rate"] ?: r["rx-rate"].orEmpty(),
                uptime = r["uptime"].orEmpty(),
                ip = leases[mac.uppercase(Locale.ROOT)].orEmpty(),
            )
        }
    }

    /** Déconnecte un client en supprimant son entrée de la registration-table. */
    suspend fun disconnect(s: Stack, c: Client): Result<Unit> = repo.removeRow("${s.base}/registration-table", c.id)

    // ── Mac bloquées (access-list) ───────────────────────────────────────

    /** Bloquer par MAC : ajoute la MAC à la liste d'accès en refus, puis déconnecte le client. */
    suspend fun block(s: Stack, c: Client): Result<Unit> = runCatching {
        // LEGACY blocks by refusing authentication and forwarding; other stacks use action=reject.
        // The "jpc bloque" comment is the tag that blocked() filters on.
        if (s == Stack.LEGACY) repo.addRow("/interface/wireless/access-list", mapOf("mac-address" to c.mac, "authentication" to "no", "forwarding" to "no", "comment" to "jpc bloque")).getOrThrow()
        else repo.addRow("${s.base}/access-list", mapOf("mac-address" to c.mac, "action" to "reject", "comment" to "jpc bloque")).getOrThrow()
        // un échec de la déconnexion n'annule pas le blocage
        runCatching { disconnect(s, c) }
        // Without this Unit, the lambda would end with the Result of the inner runCatching and no
        // longer match Result<Unit>.
        Unit
    }

    suspend fun blocked(s: Stack): List<Pair<String, String>> {
        val rows = repo.listTable("${s.base}/access-list").getOrNull().orEmpty()
        // Only rows tagged "jpc bloque" are listed, as (id, mac) pairs. Access-list rows made by
        // other means are never shown here.
        return rows.filter { it["comment"] == "jpc bloque" }.map { (it[".id"].orEmpty() to (it["mac-address"].orEmpty())) }
    }

    /**
     * The id expected here is the first element of a pair returned by blocked().
     */
    suspend fun unblock(s: Stack, id: String): Result<Unit> = repo.removeRow("${s.base}/access-list", id)

    // ── The hub's calls: by radio id and by MAC, answering whether the router took the change ──

    suspend fun setRadioEnabled(s: Stack, id: String, on: Boolean): Boolean =
        radios(s).firstOrNull { it.id == id }?.let { setEnabled(s, it, on).isSuccess } == true

    suspend fun updateRadio(s: Stack, id: String, ssid: String, password: String?, hidden: Boolean): Boolean =
        radios(s).firstOrNull { it.id == id }?.let { configure(s, it, ssid, password, hidden).isSuccess } == true

    /** Blocks (and disconnects) the connected client with this MAC. */
    suspend fun blockMac(s: Stack, mac: String, ip: String?, name: String): Boolean =
        clients(s).firstOrNull { it.mac.equals(mac, ignoreCase = true) }?.let { block(s, it).isSuccess } == true

    /** [key] is the first element of a blocked() pair. */
    suspend fun unblockMac(s: Stack, key: String): Boolean = unblock(s, key).isSuccess
}
