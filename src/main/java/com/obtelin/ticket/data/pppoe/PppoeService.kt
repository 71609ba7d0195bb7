/*
 * Manages PPPoE subscribers, bandwidth profiles and the PPPoE server on a RouterOS router, using
 * only the RouterRepository table calls (listTable, addRow, setRow, removeRow) addressed by menu
 * path. A subscriber is a /ppp/secret row, and its due date is an "exp:" tag inside the comment:
 * withExpiry writes it, Subscriber.expiry reads it, and an hourly router scheduler enforces it.
 * save and renew install that scheduler, so expiry keeps working when the app is offline. Mutating
 * methods run inside runCatching with getOrThrow, so the first failed write stops the remaining
 * steps and comes back as a failed Result; lookups use getOrNull and treat a failed read as an
 * empty table.
 */
package com.obtelin.ticket.data.pppoe

import com.obtelin.ticket.data.repository.RouterRepository

/**
 * Gestion des abonnés PPPoE (secrets PAP/CHAP) du routeur.
 *
 * Un abonné = un login /ppp/secret (profil = offre bande passante). L'échéance
 * est stockée dans le commentaire, format libre : "... exp:AAAA-MM-JJ".
 * Quand la date passe, un scheduler côté routeur coupe l'accès tout seul
 * (désactive le secret + coupe la session active).
 */
class PppoeService(private val repo: RouterRepository) {

    /**
     * Snapshot of one /ppp/secret row, so edits made on the router after it was read are not
     * reflected in it.
     */
    data class Subscriber(
        val id: String,
        val name: String,
        val profile: String,
        val disabled: Boolean,
        val comment: String,
        val callerId: String,      // MAC liée (optionnel)
        val lastLogout: String,
    ) {
        /** Échéance parsée depuis le commentaire, ou null si illimitée. */
        val expiry: String?
            get() = EXP.find(comment)?.groupValues?.get(1)
        /** Commentaire lisible sans le tag d'échéance. */
        val label: String get() = comment.replace(EXP, "").trim()
    }

    /**
     * A missing profile becomes "default", and disabled is true only when the router sends exactly
     * "true".
     */
    suspend fun subscribers(): Result<List<Subscriber>> = repo.listTable("/ppp/secret").map { rows ->
        rows.map {
            Subscriber(
                id = it[".id"].orEmpty(),
                name = it["name"].orEmpty(),
                profile = it["profile"] ?: "default",
                disabled = it["disabled"] == "true",
                comment = it["comment"].orEmpty(),
                callerId = it["caller-id"].orEmpty(),
                lastLogout = it["last-logged-out"].orEmpty(),
            )
        }
    }

    /**
     * Raw rows, keyed by the router's own field names.
     */
    suspend fun active(): Result<List<Map<String, String>>> = repo.listTable("/ppp/active")
    suspend fun profiles(): Result<List<Map<String, String>>> = repo.listTable("/ppp/profile")
    suspend fun servers(): Result<List<Map<String, String>>> = repo.listTable("/interface/pppoe-server/server")

    // ---------------------------------------------------------------- CRUD

    /** Crée ou modifie un abonné. id null = création. */
    suspend fun save(
        id: String?, name: String, password: String, profile: String,
        comment: String, expiry: String?, callerId: String,
    ): Result<Unit> = runCatching {
        // Allows 2 to 64 characters from letters, digits, dot, underscore, at sign and hyphen,
        // which also keeps spaces out of the login.
        require(name.matches(Regex("^[A-Za-z0-9._@-]{2,64}$"))) { "Identifiant invalide (lettres, chiffres, . _ @ -)." }
        // Checks only the AAAA-MM-JJ shape, not whether the date exists, and a blank expiry is
        // allowed.
        if (!expiry.isNullOrBlank()) require(expiry.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) { "Échéance au format AAAA-MM-JJ." }
        // Important : ne PAS renvoyer "password" si laissé vide en édition.
        val a = mutableMapOf(
            "name" to name, "profile" to profile.ifBlank { "default" }, "service" to "pppoe",
            "comment" to withExpiry(comment, expiry), "caller-id" to callerId.trim(),
        )
        // When editing, a blank password leaves the stored one unchanged. When creating, the
        // password is always sent, even if blank.
        if (password.isNotBlank() || id == null) a["password"] = password
        if (id == null) repo.addRow("/ppp/secret", a).getOrThrow()
        else repo.setRow("/ppp/secret", id, a).getOrThrow()
        // Runs only after the row write succeeded, because getOrThrow above aborts on failure.
        if (!expiry.isNullOrBlank()) ensureExpiryScheduler()
    }

    suspend fun setEnabled(s: Subscriber, on: Boolean): Result<Unit> = runCatching {
        repo.setRow("/ppp/secret", s.id, mapOf("disabled" to if (on) "no" else "yes")).getOrThrow()
        // Drops the live session so disabling takes effect at once rather than at the next
        // reconnect.
        if (!on) kick(s.name)   // coupe la session si on désactive
    }

    /** Prolonge l'échéance (date ISO, ou "" pour illimité) et réactive. */
    suspend fun renew(s: Subscriber, date: String?): Result<Unit> = runCatching {
        // A blank or null date removes the tag, which makes the subscriber unlimited, and the row
        // is re-enabled in the same write.
        repo.setRow("/ppp/secret", s.id,
            mapOf("comment" to withExpiry(s.comment, date), "disabled" to "no")).getOrThrow()
        ensureExpiryScheduler()
    }

    suspend fun delete(s: Subscriber): Result<Unit> = runCatching {
        // Ends the session before removing the secret. Both rows are matched by name, so kick must
        // run while the name is still known.
        kick(s.name)
        repo.removeRow("/ppp/secret", s.id).getOrThrow()
    }

    suspend fun kick(name: String) {
        // If the read fails, the list is empty and nothing is kicked. The results of the removals
        // are ignored, so kick itself never fails.
        repo.listTable("/ppp/active", mapOf("name" to name)).getOrNull()
            .orEmpty().mapNotNull { it[".id"] }
            .forEach { repo.removeRow("/ppp/active", it) }
    }

    /** Suspends ([disabled]) or re-enables [s]; the outcome as the screen shows it. */
    suspend fun setDisabled(s: Subscriber, disabled: Boolean): Pair<Boolean, String> =
        setEnabled(s, !disabled).fold(
            { true to if (disabled) "${s.name} suspendu." else "${s.name} réactivé." },
            { false to (it.message ?: "Échec") },
        )

    /** Drops the live session of [s] so that its equipment dials again. */
    suspend fun reconnect(s: Subscriber): Pair<Boolean, String> {
        val (ok, failure) = disconnect(s)
        return if (ok) true to "${s.name} : reconnexion demandée." else false to failure
    }

    /** Ends the live session of [s]. */
    suspend fun disconnect(s: Subscriber): Pair<Boolean, String> {
        val r = runCatching {
            repo.listTable("/ppp/active", mapOf("name" to s.name)).getOrThrow()
                .mapNotNull { it[".id"] }
                .forEach { repo.removeRow("/ppp/active", it).getOrThrow() }
        }
        return r.fold(
            { true to "${s.name} débranché." },
            { false to (it.message ?: "Échec") },
        )
    }

    // ---------------------------------------------------------------- PROFILS

    /** Profil = offre bande passante (rate-limit "montée/descente" : 2M/10M,
     *  local-address = IP passerelle, pool = plage clients). */
    suspend fun addProfile(name: String, rate: String, localAddress: String, pool: String): Result<Unit> = runCatching {
        require(name.isNotBlank()) { "Nom requis." }
        val a = mutableMapOf("name" to name.trim())
        if (rate.isNotBlank()) a["rate-limit"] = rate.trim()
        if (localAddress.isNotBlank()) a["local-address"] = localAddress.trim()
        if (pool.isNotBlank()) a["remote-address"] = pool.trim()
        // Always set, so a login can hold only one session at a time under this profile.
        a["only-one"] = "yes"
        repo.addRow("/ppp/profile", a).getOrThrow()
    }

    // ---------------------------------------------------------------- SERVEUR

    /**
     * Active le serveur PPPoE sur une interface : crée le pool d'IP clients,
     * le profil par défaut et le serveur (idempotent — rien en double).
     */
    suspend fun enableServer(iface: String): Result<Unit> = runCatching {
        // 1) Pool d'IP clients
        if (repo.listTable("/ip/pool", mapOf("name" to "jpc-pppoe-pool")).getOrNull().orEmpty().isEmpty()) {
            // Each step looks its object up by name first, so repeated calls add nothing twice. A
            // failed lookup counts as absent and leads to an add.
            repo.addRow("/ip/pool", mapOf("name" to "jpc-pppoe-pool", "ranges" to "10.10.0.10-10.10.0.250")).getOrThrow()
        }
        // 2) Profil par défaut
        if (repo.listTable("/ppp/profile", mapOf("name" to "jpc-pppoe")).getOrNull().orEmpty().isEmpty()) {
            // Created after the pool because remote-address refers to the pool by its name.
            repo.addRow("/ppp/profile", mapOf(
                "name" to "jpc-pppoe", "local-address" to "10.10.0.1",
                "remote-address" to "jpc-pppoe-pool", "dns-server" to "8.8.8.8,1.1.1.1",
                "only-one" to "yes"
            )).getOrThrow()
        }
        // 3) Serveur sur l'interface
        val existing = servers().getOrNull().orEmpty().firstOrNull { it["interface"] == iface }
        if (existing == null) {
            repo.addRow("/interface/pppoe-server/server", mapOf(
                "service-name" to "jpc-pppoe", "interface" to iface,
                "default-profile" to "jpc-pppoe", "authentication" to "pap,chap,mschap1,mschap2",
                "one-session-per-host" to "yes", "disabled" to "no"
            )).getOrThrow()
        } else {
            // An existing server on this interface is only re-enabled, and its other settings stay
            // as they are.
            existing[".id"]?.let { repo.setRow("/interface/pppoe-server/server", it, mapOf("disabled" to "no")).getOrThrow() }
        }
        // 4) NAT masquerade pour que les clients sortent sur internet
        val nat = repo.listTable("/ip/firewall/nat").getOrNull().orEmpty()
        // The rule counts as present when a row with this source range and masquerade action
        // exists, whatever its chain or comment.
        if (nat.none { it["src-address"] == "10.10.0.0/24" && it["action"] == "masquerade" }) {
            repo.addRow("/ip/firewall/nat", mapOf(
                "chain" to "srcnat", "src-address" to "10.10.0.0/24", "action" to "masquerade", "comment" to "jpc-pppoe"
            )).getOrThrow()
        }
    }

    /**
     * Installe (une seule fois) un scheduler RouterOS qui coupe les abonnés
     * expirés : il compare l'échéance du commentaire à la date du routeur,
     * chaque heure.
     */
    suspend fun ensureExpiryScheduler() {
        // Looks the scheduler up by its fixed name. The add and set results below are not checked,
        // so this never throws on a repository failure.
        val existing = repo.listTable("/system/scheduler", mapOf("name" to SCHED)).getOrNull().orEmpty().firstOrNull()
        if (existing == null) {
            repo.addRow("/system/scheduler", mapOf(
                "name" to SCHED, "interval" to "1h", "start-time" to "startup",
                "on-event" to EXPIRY_SCRIPT, "comment" to "ObteLin PPPoE echeances"))
        } else if (existing["on-event"] != EXPIRY_SCRIPT) {
            // Rewrites the script only when it differs from the current one, and re-enables the
            // scheduler at the same time.
            existing[".id"]?.let { repo.setRow("/system/scheduler", it, mapOf("on-event" to EXPIRY_SCRIPT, "disabled" to "no")) }
        }
    }

    /**
     * The script first converts a "mmm/dd/yyyy" router date (index 4 is not "-") to ISO form,
     * using the month's position in the list plus one, zero-padded. It then builds today as the
     * number YYYYMMDD. For each enabled secret whose comment contains "exp:" at position p, it
     * reads the year at p+4..p+8, the month at p+9..p+11 and the day at p+12..p+14. It disables
     * the secret only when that number is below today, so the subscriber stays active through its
     * due day.
     */
    companion object {
        const val SCHED = "jpc-pppoe-exp"
        /**
         * find returns the first tag, which is what expiry reads, while replace strips every tag
         * for label and withExpiry.
         */
        val EXP = Regex("exp:(\\d{4}-\\d{2}-\\d{2})")
        // $ du script RouterOS écrit ¤ puis remplacé, date du routeur en mois anglais abrégés.
        val EXPIRY_SCRIPT = (":local d [/system clock get date]; " +
            ":if ([:pick ¤d 4] != \"-\") do={:local mo (\"jan\",\"feb\",\"mar\",\"apr\",\"may\",\"jun\",\"jul\",\"aug\",\"sep\",\"oct\",\"nov\",\"dec\"); " +
            ":local m ([:find ¤mo [:pick ¤d 0 3]] + 1); :local ms [:tostr ¤m]; :if (¤m < 10) do={:set ms (\"0\" . ¤m)}; " +
            ":set d ([:pick ¤d 7 11] . \"-\" . ¤ms . \"-\" . [:pick ¤d 4 6])}; " +
            ":local today [:tonum ([:pick ¤d 0 4] . [:pick ¤d 5 7] . [:pick ¤d 8 10])]; " +
            ":foreach s in=[/ppp secret find where disabled=no comment~\"exp:\"] do={:local c [/ppp secret get ¤s comment]; " +
            ":local p [:find ¤c \"exp:\"]; " +
            ":local e [:tonum ([:pick ¤c (¤p + 4) (¤p + 8)] . [:pick ¤c (¤p + 9) (¤p + 11)] . [:pick ¤c (¤p + 12) (¤p + 14)])]; " +
            ":if (¤e < ¤today) do={:local n [/ppp secret get ¤s name]; /ppp secret set ¤s disabled=yes; " +
            ":do {/ppp active remove [find where name=¤n]} on-error={}; " +
            ":log info (\"jpc-pppoe: abonnement echu \" . ¤n)}}").replace("¤", "$")

        /** Écrit / remplace l'échéance "exp:AAAA-MM-JJ" dans le commentaire (null/blank = retire). */
        fun withExpiry(comment: String, date: String?): String {
            val clean = comment.replace(EXP, "").trim()
            // For example, withExpiry("", D) gives "exp:D" because trim drops the leading space,
            // and withExpiry("Shop exp:D", null) gives "Shop".
            return if (date.isNullOrBlank()) clean else "$clean exp:$date".trim()
        }
    }
}
