/*
 * Drives the RouterOS User Manager package through RouterRepository table calls, using a Flavor
 * value to choose between the /user-manager and /tool/user-manager menu trees. status() works out
 * the flavor and the hotspot-RADIUS link, and callers pass that flavor into the read, user and
 * profile methods, which build their paths through base(). generate() wraps addUser in a ticket
 * quota: it reserves tickets on the active router first and releases any it did not turn into
 * users. linkHotspot() writes one fresh random secret to both the local NAS row and the /radius
 * row so the two stay equal.
 */
package com.obtelin.ticket.data.usermanager

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.platform.secureRandomIndex

/**
 * Pilotage du paquet RouterOS "User Manager" (menu /user-manager en v7,
 * /tool/user-manager en v5). Couvre la gestion utilisateurs/profils/limites et
 * la liaison Hotspot ↔ RADIUS (→ authentification Hotspot via le NAS local).
 */
class UserManagerService(private val repo: RouterRepository) {

    enum class Flavor { V7, V5, NONE }

    /**
     * hotspotLinked is true only when a live local hotspot RADIUS entry and a RADIUS-enabled
     * hotspot profile both exist; detail is non-empty only for NONE.
     */
    data class Status(val flavor: Flavor, val enabled: Boolean, val hotspotLinked: Boolean, val detail: String = "")

    /**
     * NONE falls back to the v7 root, so calls made with a NONE status still target /user-manager.
     */
    private fun base(f: Flavor) = when (f) {
        Flavor.V7 -> "/user-manager"
        Flavor.V5 -> "/tool/user-manager"
        Flavor.NONE -> "/user-manager"
    }

    /** Détecte la présence/activation du paquet et l'état de la liaison Hotspot. */
    suspend fun status(): Status {
        // v7 ?
        val v7 = repo.listTable("/user-manager").getOrNull()
        // The v7 menu is probed first; the v5 user table is listed only when that probe fails, and
        // a successful listing there is enough to pick V5.
        val flavor = when {
            v7 != null -> Flavor.V7
            repo.listTable("/tool/user-manager/user").isSuccess -> Flavor.V5
            else -> Flavor.NONE
        }
        val enabled = when (flavor) {
            // Only the first row is read, and only the literal string true counts as enabled.
            Flavor.V7 -> v7?.firstOrNull()?.get("enabled") == "true"
            Flavor.V5 -> true              // si on voit le menu, c'est activé
            Flavor.NONE -> false
        }
        // Hotspot lié ? → une entrée radius pour hotspot + use-radius sur un profil hotspot
        val radius = repo.listTable("/radius").getOrNull().orEmpty()
        val hotspotLinked = radius.any { it["address"] == "127.0.0.1" && (it["service"] ?: "").contains("hotspot") && it["disabled"] != "true" }
        val profiles = repo.listTable("/ip/hotspot/profile").getOrNull().orEmpty()
        // One matching profile is enough; the other profiles are not checked.
        val useRadius = profiles.any { it["use-radius"] == "true" }
        return Status(
            flavor = flavor,
            enabled = enabled,
            hotspotLinked = hotspotLinked && useRadius,
            detail = if (flavor == Flavor.NONE)
                "Paquet User Manager absent : installez-le (System › Packages) puis redémarrez le routeur." else ""
        )
    }

    // ---- Lecture ------------------------------------------------------------
    suspend fun users(f: Flavor) = repo.listTable("${base(f)}/user")
    suspend fun profiles(f: Flavor) = repo.listTable("${base(f)}/profile")
    /**
     * The limitation, profile-limitation and user-profile tables are always read from the v7 path,
     * so these reads take no flavor.
     */
    suspend fun limitations() = repo.listTable("/user-manager/limitation")
    suspend fun profileLimitations() = repo.listTable("/user-manager/profile-limitation")
    suspend fun userProfiles() = repo.listTable("/user-manager/user-profile")
    suspend fun sessions(f: Flavor) = repo.listTable(if (f == Flavor.V5) "/tool/user-manager/session" else "/user-manager/session")

    // ---- Utilisateurs -------------------------------------------------------
    suspend fun setUserEnabled(f: Flavor, id: String, on: Boolean): Result<Unit> =
        repo.setRow("${base(f)}/user", id, mapOf("disabled" to if (on) "no" else "yes"))

    /**
     * The id goes to removeRow unchanged along with the flavor's user path, so it must come from a
     * table listed under the same flavor.
     */
    suspend fun deleteUser(f: Flavor, id: String): Result<Unit> =
        repo.removeRow("${base(f)}/user", id)

    /** Crée un utilisateur, optionnellement associé à un profil (limite). */
    suspend fun addUser(f: Flavor, name: String, password: String, profile: String?, sharedUsers: Int = 1, comment: String = ""): Result<Unit> = runCatching {
        // runCatching turns this require, and every getOrThrow below, into a failed Result instead
        // of an exception.
        require(name.isNotBlank()) { "Nom d'utilisateur requis." }
        if (f != Flavor.V5) {
            // On this branch shared-users is always sent, clamped so that 0 or a negative value
            // becomes 1.
            val p = mutableMapOf("name" to name, "password" to password, "shared-users" to sharedUsers.coerceAtLeast(1).toString())
            if (comment.isNotBlank()) p["comment"] = comment
            repo.addRow("/user-manager/user", p).getOrThrow()
            if (!profile.isNullOrBlank()) {
                // The profile is attached by a second row keyed on the user name; if that fails,
                // the user row already added stays on the router.
                repo.addRow("/user-manager/user-profile", mapOf("user" to name, "profile" to profile)).getOrThrow()
            }
        } else { // v5
            val p = mutableMapOf("customer" to "admin", "username" to name, "password" to password)
            // On v5 shared-users is sent only when it is above 1.
            if (sharedUsers > 1) p["shared-users"] = sharedUsers.toString()
            if (comment.isNotBlank()) p["comment"] = comment
            repo.addRow("/tool/user-manager/user", p).getOrThrow()
            if (!profile.isNullOrBlank()) {
                // v5 activates a profile by row id, so the new user is looked up by username; if
                // no row comes back, the profile step is skipped without error.
                val numbers = repo.listTable("/tool/user-manager/user", mapOf("username" to name)).getOrThrow().firstOrNull()?.get(".id")
                if (numbers != null) repo.runCommand("/tool/user-manager/user/create-and-activate-profile",
                    mapOf("numbers" to numbers, "customer" to "admin", "profile" to profile)).getOrThrow()
            }
        }
    }

    /**
     * Génère [count] utilisateurs en tenant compte du quota : on réserve
     * d'abord les tickets et l'on échoue si tous ne sont pas accordés. Les
     * tickets non consommés (noms en collision, création ratée) sont rendus.
     * Les comptes portent le commentaire "jpc-um".
     * Retourne les paires [nom to motDePasse].
     */
    suspend fun generate(f: Flavor, count: Int, prefix: String, length: Int, samePassword: Boolean,
                         profile: String?, sharedUsers: Int, onProgress: (Int) -> Unit = {}): List<Pair<String, String>> {
        val router = repo.activeRouter ?: error("Aucun routeur actif")
        // Count is clamped to 1..500 before anything is reserved, e.g. 0 becomes 1 and 800 becomes
        // 500.
        val want = count.coerceIn(1, 500)
        val granted = repo.reserveTickets(router, want).getOrThrow()
        // A partial grant is given back in full and the call fails, e.g. want 50, granted 12
        // releases 12 and reports 12 left.
        if (granted < want) {
            repo.releaseTickets(router, granted)
            error(if (granted > 0) "Il vous reste $granted ticket(s) ce mois-ci avec votre abonnement."
                  else "Vous avez utilisé tous les tickets inclus dans votre abonnement ce mois-ci.")
        }
        val created = mutableListOf<Pair<String, String>>()
        // The finally block gives back want minus created, e.g. 30 made out of 50 returns 20,
        // whether the guard ran out or addUser threw.
        try {
            // Names come from name or username, matching the v7 and v5 fields addUser writes; if
            // the listing fails, the set starts empty.
            val existing = users(f).getOrNull().orEmpty().mapNotNull { it["name"] ?: it["username"] }.toHashSet()
            var guard = 0
            // The guard caps attempts at want*20, e.g. 200 for 10 users, and counts both
            // collisions and successes, so a prefix and length with few free names end the loop
            // instead of spinning.
            while (created.size < want && guard++ < want * 20) {
                // Name digits are clamped to 3..12 and password digits to 4..12, so a length of 2
                // gives 3-digit names and 4-digit passwords.
                val name = prefix + randomDigits(length.coerceIn(3, 12))
                if (name in existing) continue
                val pass = if (samePassword) name else randomDigits(length.coerceIn(4, 12))
                // If this throws, the exception leaves generate after the release; users already
                // made stay on the router but are not returned.
                addUser(f, name, pass, profile, sharedUsers, comment = "jpc-um").getOrThrow()
                // Recording the new name makes later draws reject it as well.
                existing += name
                created += name to pass
                onProgress(created.size)
            }
        } finally {
            // Rend au quota ce qui a été réservé mais non créé.
            if (created.size < want) repo.releaseTickets(router, want - created.size)
        }
        // The list may hold fewer than count pairs when the guard ran out; the tickets for the
        // shortfall were already released.
        return created
    }

    // ---- Profils & limites --------------------------------------------------
    /** Crée un profil et, si une limite est renseignée, sa limitation (débit rx/tx, temps, volume). */
    suspend fun addProfile(name: String, validity: String, price: String,
                           limit: Limitation): Result<Unit> = runCatching {
        require(name.isNotBlank()) { "Nom du profil requis." }
        // name-for-users repeats the profile name, and starts-when is always set to first-auth.
        val p = mutableMapOf("name" to name, "name-for-users" to name)
        if (validity.isNotBlank()) p["validity"] = validity
        if (price.isNotBlank()) p["price"] = price
        p["starts-when"] = "first-auth"
        repo.addRow("/user-manager/profile", p).getOrThrow()
        // A limitation is created only when at least one of the four fields is non-blank.
        if (listOf(limit.rateRx, limit.rateTx, limit.uptime, limit.transfer).any { it.isNotBlank() }) {
            // The name is derived from the profile, e.g. profile 1h gives lim-1h, and the link row
            // below refers to it by that name.
            val lname = "lim-$name"
            val lp = mutableMapOf("name" to lname)
            if (limit.rateRx.isNotBlank()) lp["rate-limit-rx"] = limit.rateRx
            if (limit.rateTx.isNotBlank()) lp["rate-limit-tx"] = limit.rateTx
            if (limit.uptime.isNotBlank()) lp["uptime-limit"] = limit.uptime
            if (limit.transfer.isNotBlank()) lp["transfer-limit"] = limit.transfer
            repo.addRow("/user-manager/limitation", lp).getOrThrow()
            // If the limitation or this link fails, the rows already added stay; runCatching only
            // reports the failure.
            repo.addRow("/user-manager/profile-limitation", mapOf("profile" to name, "limitation" to lname)).getOrThrow()
        }
    }

    suspend fun deleteProfile(f: Flavor, id: String): Result<Unit> =
        repo.removeRow("${base(f)}/profile", id)

    /**
     * Values are passed to RouterOS as given; a blank field is left out of the row.
     */
    data class Limitation(val rateRx: String = "", val rateTx: String = "",
                          val uptime: String = "", val transfer: String = "")

    // ---- Liaison Hotspot ↔ User Manager -------------------------------------
    /**
     * Configure le serveur RADIUS local du User Manager et le lie au hotspot :
     * 1) active le User Manager, 2) enregistre le NAS 127.0.0.1 (router) avec un
     * secret, 3) ajoute une entrée /radius (service hotspot, address 127.0.0.1),
     * 4) active use-radius sur le(s) profil(s) hotspot.
     */
    suspend fun linkHotspot(): Result<Unit> = runCatching {
        // The secret is six digits, then jpc, then six digits. It is new on every call, so both
        // the NAS row and the /radius row are rewritten below to keep them equal.
        val secret = randomDigits(6) + "jpc" + randomDigits(6)

        // 1) activation
        repo.runCommand("/user-manager/set", mapOf("enabled" to "yes")).getOrThrow()

        // 2) NAS local
        val existingRouters = repo.listTable("/user-manager/router").getOrNull().orEmpty()
        val localNas = existingRouters.firstOrNull { it["address"] == "127.0.0.1" }
        if (localNas == null) {
            repo.addRow("/user-manager/router", mapOf("name" to "jpc-local", "address" to "127.0.0.1", "shared-secret" to secret)).getOrThrow()
        } else {
            localNas[".id"]?.let { repo.setRow("/user-manager/router", it, mapOf("shared-secret" to secret)).getOrThrow() }
        }

        // 3) RADIUS local pour le hotspot
        val radius = repo.listTable("/radius").getOrNull().orEmpty()
        // Matching is by address only, so a local RADIUS entry for another service gets hotspot
        // added to its list.
        val hs = radius.firstOrNull { it["address"] == "127.0.0.1" }
        if (hs == null) {
            repo.addRow("/radius", mapOf("service" to "hotspot", "address" to "127.0.0.1", "secret" to secret, "comment" to "jpc User Manager")).getOrThrow()
        } else {
            hs[".id"]?.let { rid ->
                val services = (hs["service"] ?: "").split(',').filter { it.isNotBlank() } + "hotspot"
                // distinct() keeps hotspot from appearing twice, e.g. login,hotspot stays
                // login,hotspot; the entry is also re-enabled.
                repo.setRow("/radius", rid, mapOf("service" to services.distinct().joinToString(","), "secret" to secret, "disabled" to "no")).getOrThrow()
            }
        }

        // 4) use-radius sur les profils hotspot
        repo.listTable("/ip/hotspot/profile").getOrThrow().forEach { prof ->
            prof[".id"]?.let { repo.setRow("/ip/hotspot/profile", it, mapOf("use-radius" to "yes")).getOrThrow() }
        }
        Unit
    }

    companion object {
        /**
         * Each character is '0' shifted by secureRandomIndex(10), so exactly n characters are
         * produced and n of 0 gives an empty string.
         */
        fun randomDigits(n: Int): String = buildString {
            repeat(n) { append('0' + secureRandomIndex(10)) }
        }
    }
}
