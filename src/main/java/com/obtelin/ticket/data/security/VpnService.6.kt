/*
 * Manages L2TP users on a router through RouterOps: it creates, disables and deletes PPP secrets
 * under /ppp/secret and drops live sessions under /ppp/active.
 */
package com.obtelin.ticket.data.security

class VpnService(private val ops: RouterOps) {

    /* Gestion des usagers L2TP (secrets PPP) */

    /** Crée un usager L2TP. Renvoie (identifiant, mot de passe) à donner à l'usager. */
    suspend fun addL2tpUser(name: String, password: String = ""): Result<Pair<String, String>> = runCatching {
        val n = name.trim()
        // The name is trimmed before this check, so " bob " is stored as "bob".
        require(Regex("^[A-Za-z0-9._@-]{2,40}$").matches(n)) { "identifiant : lettres, chiffres, . _ - @" }
        require(rows(ops, "/ppp/secret").none { it["name"] == n }) { "« $n » existe déjà" }
        // A blank password is replaced with random(10), so the 6-character check below only
        // rejects short passwords the caller supplied, such as "abc".
        val pass = password.ifBlank { random(10) }
        require(pass.length >= 6) { "mot de passe : 6 caractères minimum" }
        ops.add("/ppp/secret", mapOf(
            "name" to n, "password" to pass, "service" to "l2tp", "profile" to "jpc-vpn",
            "comment" to "jpc-vpn:l2tp")).getOrThrow()
        n to pass
    }

    suspend fun setL2tpUserDisabled(id: String, disabled: Boolean) {
        // The id is the router entry's id, not the user name.
        ops.set("/ppp/secret", id, mapOf("disabled" to if (disabled) "yes" else "no")).getOrThrow()
    }

    suspend fun removeL2tpUser(id: String) {
        ops.remove("/ppp/secret", id).getOrThrow()
    }

    /** Déconnecte immédiatement un usager (supprime ses sessions actives). */
    suspend fun kickL2tp(name: String) {
        // Sessions are matched by user name, and rows without ".id" are skipped.
        rows(ops, "/ppp/active").filter { it["name"] == name }
            .forEach { id -> ops.remove("/ppp/active", id[".id"] ?: return@forEach) }
    }
}
